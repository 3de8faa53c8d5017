/*
 * Sends one HTTP request at a time over a stack socket and parses the reply, following 302
 * redirects up to a limit. A request is built lazily by setHeader or a do* method, then run picks
 * or reuses a socket, writes the request and reads until a full response is parsed. Afterwards the
 * request moves to lastRequest, so the next call starts a fresh one. The proxy settings, the
 * connection manager and the identifier counter are static and shared by all clients, with proxy
 * fields read and written under the class lock. setMuxConnectionManager must be called before a
 * request is sent, since createSocket dereferences the manager.
 */
package com.caltarex.http.agent.client;

import alcatel.tess.hometop.gateways.proxylet.http.CookieParser;
import alcatel.tess.hometop.gateways.proxylet.http.HttpInputStream;
import alcatel.tess.hometop.gateways.proxylet.http.HttpRequestFacade;
import alcatel.tess.hometop.gateways.proxylet.http.HttpResponseFacade;
import alcatel.tess.hometop.gateways.tracer.TracerManager;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.util.MuxConnectionManager;
import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpURL;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpClient implements com.caltarex.proxylet.http.HttpClient {

  /**
   * Number of 302 redirects one do* call may follow; initRequest copies it into redirect.
   */
  public static int FOLLOW_REDIRECT = 5;

  protected HttpURL url;
  protected HttpRequestFacade request;
  protected HttpRequestFacade lastRequest;
  protected HttpResponseFacade response;
  protected Hashtable headers;
  private HttpSocket socket;
  private boolean withProxy;
  private int redirect;
  /**
   * Only 0 selects HTTP/1.0; 1 and any other value give HTTP/1.1.
   */
  private int httpProtocol = 1;

  private static MuxConnectionManager connectionManager;

  public HttpClient(String url) throws MalformedURLException {
    this.url = new HttpURL(url);
  }

  public HttpURL getURL() {
    return this.url;
  }

  /**
   * Builds the pending request only when none exists, so headers set with setHeader before a do*
   * call are kept; it also resets the redirect budget and drops the cached response and header
   * table.
   */
  private void initRequest() {
    if (this.request != null) {
      return;
    }
    this.request = new HttpRequestFacade();
    // Request ids and socket ids come from the same counter, so each call yields a distinct value.
    this.request.setId((int) getIdentifier());
    this.request.getProlog().setURL(this.url);
    // protocol 0: HTTP/1.0
    if (httpProtocol == 0) {
      this.request.getProlog().setProtocol("HTTP/1.0");
    } else {
      this.request.getProlog().setProtocol("HTTP/1.1");
    }
    this.request.getHeaders().setHeader("Connection", "Keep-Alive");
    this.redirect = FOLLOW_REDIRECT;
    this.response = null;
    this.headers = null;
  }

  public int doGET() throws IOException {
    this.initRequest();
    this.request.getProlog().setMethod("GET");
    return this.run();
  }

  public int doOPTIONS() throws IOException {
    this.initRequest();
    this.request.getProlog().setMethod("OPTIONS");
    return this.run();
  }

  /**
   * A null body becomes an empty array, so Content-Length is then 0 and always matches the bytes
   * sent.
   */
  public int doPOST(String contentType, byte[] content) throws IOException {
    this.initRequest();
    if (content == null)
      content = new byte[0];
    this.request.getProlog().setMethod("POST");
    this.request.getHeaders().setHeader("Content-Type", contentType);
    this.request.getHeaders().setHeader("Content-Length",
        String.valueOf(content.length));
    this.request.getBody().setContent(content, true);
    return this.run();
  }

  /**
   * Reuses the socket when a proxy is in use or when host and port match the previous socket;
   * otherwise it closes that socket and opens a new one. On a 302 with a Location header and
   * budget left, it rewrites the URL and calls itself, and each redirect uses one unit. Example:
   * with FOLLOW_REDIRECT at 5, redirect goes 5 to 0 over five redirects, and the sixth consecutive
   * 302 is returned as the status.
   */
  private int run() throws IOException {
    try {
      if (this.socket == null) {
        this.createSocket();
      } else {
        if (this.withProxy
            || (this.request.getURL().getHost().equals(
                this.socket.getRemoteHost()) && this.request.getURL()
                .getPort() == this.socket.getRemotePort())) {
          // We can use the same socket only if it's the same remote host:port or if it's a proxy
        } else {
          // We must close this socket 
          this.socket.close();
          this.createSocket();
        }
      }
      if (TracerManager.getThreadTracer().isEnabled(7))
        TracerManager.getThreadTracer().logDebug(
            "HttpClient: sending request #" + this.request.getId()
                + " on socket #" + this.socket.getConnectionId());
      if (this.withProxy) {
        this.request.getHeaders().setHeader("Proxy-Connection", "Keep-Alive");
      }
      // getOutputStream blocks until the stack opens the socket and throws if it cannot, so a
      // failed open ends run before anything is written.
      this.request.writeTo(this.socket.getOutputStream(), this.withProxy);
      HttpInputStream in = new HttpInputStream(this.socket.getInputStream());
      in.doBlock(true);
      this.response = new HttpResponseFacade();
      this.request.setResponse(this.response);
      this.response.setRequest(this.request);
      // keep reading until the response is complete or the socket is closed
      while (true) {
        // The loop treats -1 as end of stream, 0 as a complete response and any other value as
        // needing more data.
        switch (in.readResponse(this.response)) {
        case -1:
          throw new IOException("Socket closed");
        case 0:
          int status = this.response.getStatus();
          // The post-decrement tests the budget before using it up; a 302 without a Location
          // header is returned unchanged.
          if (status == 302 && this.redirect-- > 0) {
            String location = this.response.getHeader("Location");
            if (location == null) {
              TracerManager.getThreadTracer().logWarn(
                  "HttpClient: cannot follow redirect for request #"
                      + this.request.getId() + " no location header specified");
              return status;
            }
            if (TracerManager.getThreadTracer().isEnabled(7))
              TracerManager.getThreadTracer().logDebug(
                  "HttpClient: following redirect for request #"
                      + this.request.getId() + " to: " + location);
            this.response = null;
            // The same request object, with its method, headers and body, is sent again to the new
            // location, and the recursive run decides whether the socket can be reused.
            this.request.getURL().setValue(location);
            return this.run();
          }
          return status;
        default:
          continue;
        }
      }
    } finally {
      // Runs even on failure, so the next do* call always builds a fresh request; after a followed
      // redirect the inner run has already saved it.
      if (this.request != null) {
        this.lastRequest = this.request;
      }
      this.request = null;

    }
  }

  /**
   * Picks a random stack connection and creates a socket, not yet opened, toward the proxy or the
   * request's host and port. The class lock keeps a concurrent setProxy from giving a host and
   * port from two different settings.
   */
  private void createSocket() throws IOException {
    MuxConnection conn = connectionManager.getRandomMuxConnection();
    if (conn == null) {
      throw new IOException("No Stack connected");
    }

    HttpURL url = this.request.getURL();

    synchronized (HttpClient.class) {
      this.withProxy = (proxyHost != null);
      this.socket = new HttpSocket(conn, this.withProxy ? proxyHost : url
          .getHost(), this.withProxy ? proxyPort : url.getPort(),
          getIdentifier());
    }
  }

  public void setHeader(String name, String value) {
    this.initRequest();
    this.request.setHeader(name, value);
  }

  public byte[] getResponse() {
    return this.response.getContent();
  }

  /**
   * Builds the table once and caches it until initRequest clears it. Cookies are turned back into
   * strings and stored under Set-Cookie as a String array, only when at least one exists.
   */
  public Hashtable getHeaders() {
    if (this.headers == null) {
      HttpHeaders headers = this.response.getHeaders();
      this.headers = new Hashtable();
      Enumeration e = headers.getHeaderNames();
      while (e.hasMoreElements()) {
        String name = (String) e.nextElement();
        this.headers.put(name, headers.getHeader(name));
      }
      ArrayList cookies = null;
      e = headers.getCookies();
      while (e.hasMoreElements()) {
        if (cookies == null)
          cookies = new ArrayList();
        cookies.add(CookieParser.toString((HttpCookie) e.nextElement()));
      }
      if (cookies != null) {
        String[] _cookies = new String[cookies.size()];
        for (int i = 0; i < _cookies.length; i++)
          _cookies[i] = (String) cookies.get(i);
        this.headers.put("Set-Cookie", _cookies);
      }
    }
    return this.headers;
  }

  public int getStatus() {
    return this.response.getStatus();
  }

  public String getReason() {
    return this.response.getReason();
  }

  public static void setMuxConnectionManager(MuxConnectionManager m) {
    HttpClient.connectionManager = m;
  }

  private static long id = 0;

  /**
   * Synchronized pre-increment gives unique, increasing ids starting at 1 across all clients.
   */
  private static synchronized long getIdentifier() {
    return (++id);
  }

  private static String proxyHost;

  private static int proxyPort;

  /**
   * Accepts host or host:port. Null or empty turns the proxy off, and a value with no colon gets
   * port 3128. Example: "gw:8080" gives host gw and port 8080.
   */
  public static void setProxy(String proxy) throws IllegalArgumentException {
    synchronized (HttpClient.class) {
      if (proxy == null || proxy.length() == 0) {
        proxyHost = null;
        proxyPort = 0;
        return;
      }
      int index = proxy.indexOf(':');
      if (index == -1) {
        proxyHost = proxy;
        proxyPort = 3128;
        return;
      }
      try {
        // "host:abc" fails parsing and becomes IllegalArgumentException before the host is
        // changed.
        proxyPort = Integer.parseInt(proxy.substring(index + 1));
        proxyHost = proxy.substring(0, index);
      } catch (Throwable t) {
        throw new IllegalArgumentException("Invalid proxy: " + proxy);
      }
    }
  }

  /**
   * Takes effect when initRequest next builds a request; a request already pending keeps its
   * protocol.
   */
  public void setProtocol(int protocol) {
    this.httpProtocol = protocol;

  }

  /**
   * Returns the request from the latest run, whether it succeeded or failed; it is null before the
   * first run.
   */
  @Override
  public HttpRequest getHttpRequest() {
    return this.lastRequest;
  }

  /**
   * After a run this returns the response that run attached to the request; before any run it
   * falls back to the response field.
   */
  @Override
  public HttpResponse getHttpResponse() {
    if (this.lastRequest != null) {
      return this.lastRequest.getResponse();
    } else {
      return this.response;
    }
  }

  /**
   * Both timeouts are ignored here; opens and reads use Utils.REQ_TIMEOUT.
   */
  @Override
  public void setConnectTimeout(int timeout) {
  }

  @Override
  public void setReadTimeout(int timeout) {
  }
}
