/*
 * Integration tests that join Agent, Config, MuxConnection and the reflectively loaded HttpClient,
 * then send requests to local servers. One kind is an HttpServer origin that echoes what it
 * received; the other is a raw ServerSocket that sends a fixed reply or stays silent. The echo
 * lets tests check the method, URI, protocol, client port, headers and body that were sent. The
 * value getCounters()[0] is checked against the number of sockets the test expects open. Every
 * server and socket goes into the closing list, and tearDown closes them and resets the static
 * proxy and timeout that settings change.
 */
package com.caltarex.http.agent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxContext;
import com.caltarex.mux.MuxHandler;
import com.caltarex.proxylet.http.HttpClient;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Requests through Agent, Config, MuxConnection and HttpClient joined as the example host joins
 * them, against servers on 127.0.0.1.
 */
public class AgentTest {

  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  /**
   * This is a copy-on-write list because background accept loops add sockets to it while tearDown
   * iterates over it.
   */
  private final List<AutoCloseable> closing = new CopyOnWriteArrayList<>();
  private Agent agent;
  private Config config;
  private MuxConnection conn;

  @After
  public void tearDown() throws Exception {
    for (AutoCloseable c : this.closing) {
      c.close();
    }
    // These statics outlive a test: the PROXY and TIMEOUT settings change them, for example
    // TIMEOUT "5" gives 5000 ms, so each test starts again from no proxy and 60000 ms.
    com.caltarex.http.agent.client.HttpClient.setProxy(null);
    Utils.REQ_TIMEOUT = 60 * 1000;
  }

  @Test
  public void getGivesStatusHeadersCookiesAndBody() throws Exception {
    start();
    HttpClient client = client(origin(0) + "/cookie");
    client.setHeader("X-Test", "yes");
    assertEquals(200, client.doGET());
    assertEquals("OK", client.getReason());
    Hashtable headers = client.getHeaders();
    assertEquals("text/plain", headers.get("Content-type"));
    // The two Set-Cookie headers come back as one String[]; a header with one value, such as
    // Content-type, comes back as a plain String.
    assertArrayEquals(new String[] { "id=42; Path=/", "lang=en; HttpOnly" },
        (String[]) headers.get("Set-Cookie"));
    String body = body(client);
    assertTrue(body, body.startsWith("GET /cookie HTTP/1.1 "));
    // The echo shows "X-test" because HttpServer's Headers stores names with the first letter
    // upper case and the rest lower case; the same rule gives "Content-length" and
    // "Proxy-connection" below.
    assertTrue(body, body.contains("\nX-test: yes"));
    // Protocol 0 makes the next request line say HTTP/1.0, and the echo's third field shows it.
    client.setProtocol(0);
    client.doGET();
    assertTrue(body(client), body(client).startsWith("GET /cookie HTTP/1.0 "));
  }

  @Test
  public void postSendsContentAndOptionsItsMethod() throws Exception {
    start();
    HttpClient client = client(origin(0) + "/form");
    assertEquals(200, client.doPOST("text/plain", "a=1".getBytes()));
    String body = body(client);
    assertTrue(body, body.startsWith("POST /form "));
    // The echo puts a newline before the request body, so the body is the text after the last
    // "\n".
    assertTrue(body, body.contains("\nContent-type: text/plain") && body.endsWith("\na=1"));
    // A null content is sent with Content-length: 0.
    client.doPOST("text/plain", null);
    assertTrue(body(client), body(client).contains("\nContent-length: 0"));
    client.doOPTIONS();
    assertTrue(body(client), body(client).startsWith("OPTIONS /form "));
  }

  @Test
  public void redirectsAreFollowedUpToTheLimit() throws Exception {
    start();
    String base = origin(0);
    // /r/N answers 302 with the relative Location "N-1", which resolves to /r/(N-1). Starting at
    // FOLLOW_REDIRECT, exactly that many redirects reach /r/0, which answers 200, and getURL then
    // holds the final URL.
    HttpClient client = client(base + "/r/"
        + com.caltarex.http.agent.client.HttpClient.FOLLOW_REDIRECT);
    assertEquals(200, client.doGET());
    assertTrue(body(client), body(client).startsWith("GET /r/0 "));
    assertEquals(base + "/r/0", client.getHttpRequest().getURL().toString());
    assertEquals(200, client.getHttpResponse().getStatus());
    // One redirect past the limit leaves the last 302 as the result; /noloc gives a 302 with no
    // Location, which is returned as it is.
    client = client(base + "/r/" + (com.caltarex.http.agent.client.HttpClient.FOLLOW_REDIRECT + 1));
    assertEquals(302, client.doGET());
    assertEquals(302, client(base + "/noloc").doGET());
  }

  @Test
  public void socketIsKeptAliveReplacedAndReopened() throws Exception {
    start();
    HttpClient client = client(origin(0) + "/");
    client.doGET();
    // The same client port on two requests shows the socket was reused.
    String first = remotePort(client);
    client.doGET();
    assertEquals(first, remotePort(client));
    assertEquals(1, this.agent.getCounters()[0]);
    // another port: the first socket is closed
    client.getURL().setValue("/go?" + origin(0) + "/");
    assertEquals(200, client.doGET());
    awaitCount(1);
    // the server closes this one after its reply; the next request opens it again
    client.getURL().setValue("/close");
    assertEquals(200, client.doGET());
    // The Connection: close reply leaves no socket open, and the next request must open one again.
    awaitCount(0);
    assertEquals(200, client.doGET());
  }

  @Test
  public void proxyGetsTheWholeUrl() throws Exception {
    // The proxy setting is host:port of an echo server, so example.invalid is never resolved and
    // the echo receives the absolute URI.
    start(Agent.PROXY, origin(0).substring("http://".length()));
    HttpClient client = client("http://example.invalid/x?q=1");
    assertEquals(200, client.doGET());
    String body = body(client);
    assertTrue(body, body.startsWith("GET http://example.invalid/x?q=1 HTTP/1.1 "));
    assertTrue(body, body.contains("\nProxy-connection: Keep-Alive"));
    // The test expects a proxy given without a port, set later through Config, to be reached on
    // port 3128.
    origin(3128);
    this.config.setProperty(Agent.PROXY, "127.0.0.1");
    assertEquals(200, client("http://example.invalid/").doGET());
    // A non-numeric proxy port is rejected while the property is being set, through the registered
    // listener.
    IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
        () -> this.config.setProperty(Agent.PROXY, "host:abc"));
    assertEquals("Invalid proxy: host:abc", e.getMessage());
  }

  @Test
  public void settingsReachTheAgent() throws Exception {
    start();
    assertArrayEquals(new int[] { 266 },
        (int[]) this.agent.getMuxConfiguration().get(MuxHandler.CONF_STACK_ID));
    // With no STACK_INSTANCE, and with "*", the array is empty; "a b" is split at the space.
    assertArrayEquals(new String[0], stackInstances());
    this.config.setProperty(Agent.STACK_INSTANCE, "a b");
    assertArrayEquals(new String[] { "a", "b" }, stackInstances());
    this.config.setProperty(Agent.STACK_INSTANCE, "*");
    assertArrayEquals(new String[0], stackInstances());
    // TIMEOUT is in seconds and REQ_TIMEOUT in milliseconds: "5" gives 5000; "soon" is refused
    // with a ConfigException.
    this.config.setProperty(Agent.TIMEOUT, "5");
    assertEquals(5000, Utils.REQ_TIMEOUT);
    assertThrows(ConfigException.class, () -> this.config.setProperty(Agent.TIMEOUT, "soon"));
  }

  @Test
  public void muxClosedEndsSocketsAndWaitingClients() throws Exception {
    start();
    assertEquals(1, this.agent.getMajorVersion());
    assertEquals(0, this.agent.getMinorVersion());
    // The silent raw server leaves doGET waiting in the background once its socket is connected.
    FutureTask<Integer> reading = background(client("http://127.0.0.1:" + raw("") + "/")::doGET);
    awaitCount(1);
    Thread.sleep(300);
    // Closing the MUX connection ends that wait with "Socket closed" and leaves no socket counted.
    this.agent.muxClosed(this.conn);
    assertEquals("Socket closed", failure(reading));
    assertEquals(0, this.agent.getCounters()[0]);

    // a server whose accept queue is full leaves the next open waiting
    this.conn = new MuxConnection(this.agent);
    this.agent.muxOpened(this.conn);
    // With a backlog of 1 and two sockets already connected, the next connect attempt can be left
    // pending.
    ServerSocket full = new ServerSocket(0, 1, LOOPBACK);
    this.closing.add(full);
    for (int i = 0; i < 2; i++) {
      this.closing.add(new Socket(LOOPBACK, full.getLocalPort()));
    }
    FutureTask<Integer> opening = background(client("http://127.0.0.1:" + full.getLocalPort()
        + "/")::doGET);
    Thread.sleep(300);
    // The accept loop starts only after muxClosed, so the pending open still fails, with "Host
    // unreachable".
    this.agent.muxClosed(this.conn);
    background(() -> {
      while (true) {
        this.closing.add(full.accept());
      }
    });
    assertEquals("Host unreachable", failure(opening));
  }

  @Test(timeout = 20000)
  public void errorsEndTheRequest() throws Exception {
    // Without muxOpened there is no connection, and a request fails at once with "No Stack
    // connected".
    this.agent = new Agent(1, "httpagent", "HTTP Agent", new MuxContext());
    this.agent.init(new Config(new Properties()));
    IOException e = assertThrows(IOException.class, client("http://127.0.0.1:1/")::doGET);
    assertEquals("No Stack connected", e.getMessage());
    start(Agent.TIMEOUT, "1");
    // Closing a just-bound socket leaves a port with nothing listening, so the connect is refused.
    ServerSocket free = new ServerSocket(0, 1, LOOPBACK);
    free.close();
    e = assertThrows(IOException.class, client("http://127.0.0.1:" + free.getLocalPort()
        + "/")::doGET);
    assertEquals("Host unreachable", e.getMessage());
    assertEquals(0, this.agent.getCounters()[0]);
    // The reply promises 100 bytes, sends 10 and then closes, so the body is cut short.
    String cut = "HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n0123456789";
    e = assertThrows(IOException.class, client("http://127.0.0.1:" + raw(cut) + "/")::doGET);
    assertEquals("Socket closed", e.getMessage());
    // the server sends nothing for longer than the timeout
    assertThrows(IOException.class, client("http://127.0.0.1:" + raw("") + "/")::doGET);
  }

  /**
   * Settings are name/value pairs. Init comes before muxOpened, as in the example host.
   */
  private void start(String... settings) throws Exception {
    Properties properties = new Properties();
    for (int i = 0; i < settings.length; i += 2) {
      properties.setProperty(settings[i], settings[i + 1]);
    }
    this.config = new Config(properties);
    this.agent = new Agent(1, "httpagent", "HTTP Agent", new MuxContext());
    this.agent.init(this.config);
    this.conn = new MuxConnection(this.agent);
    this.agent.muxOpened(this.conn);
  }

  /**
   * The client as proxylets get it: the class that init names.
   */
  private HttpClient client(String url) throws Exception {
    return (HttpClient) Class.forName(
        System.getProperty("com.caltarex.proxylet.http.HttpClient.class"))
        .getConstructor(String.class).newInstance(url);
  }

  /**
   * An origin (or proxy) that echoes the request line, its client port, headers and body;
   * /cookie sets cookies, /r/N redirects N times, /go?URL to URL, /noloc gives no Location, /close
   * closes the connection.
   */
  private String origin(int port) throws IOException {
    // Port 0 lets the system choose a free port; a fixed port such as 3128 is bound as given.
    HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, port), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      StringBuilder echo = new StringBuilder(exchange.getRequestMethod() + " "
          + exchange.getRequestURI() + " " + exchange.getProtocol() + " "
          + exchange.getRemoteAddress().getPort());
      // Only the first value of each request header is echoed.
      exchange.getRequestHeaders().forEach((name, values) -> echo.append('\n').append(name)
          .append(": ").append(values.get(0)));
      echo.append('\n').append(new String(exchange.getRequestBody().readAllBytes()));
      byte[] body = echo.toString().getBytes(StandardCharsets.UTF_8);
      // For example, /r/3 gives "2". /go gives its raw query, and any other path gives null,
      // meaning no redirect.
      String location = path.startsWith("/r/") && !path.equals("/r/0")
          ? String.valueOf(Integer.parseInt(path.substring(3)) - 1)
          : path.equals("/go") ? exchange.getRequestURI().getQuery() : null;
      if (location != null || path.equals("/noloc")) {
        if (location != null) {
          exchange.getResponseHeaders().add("Location", location);
        }
        exchange.sendResponseHeaders(302, -1);
      } else if (path.equals("/cookie")) {
        exchange.getResponseHeaders().add("Content-Type", "text/plain");
        exchange.getResponseHeaders().add("Set-Cookie", "id=42; Path=/");
        exchange.getResponseHeaders().add("Set-Cookie", "lang=en; HttpOnly");
        // chunked; to HTTP/1.0, up to the end of the stream
        exchange.sendResponseHeaders(200, 0);
      } else {
        if (path.equals("/close")) {
          exchange.getResponseHeaders().add("Connection", "close");
        }
        // The reply carries a fixed Content-Length, so the client can keep the socket open unless
        // /close asked for Connection: close.
        exchange.sendResponseHeaders(200, body.length);
      }
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    server.start();
    this.closing.add(() -> server.stop(0));
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * A server that answers each connection with reply and closes it; with "" it stays silent.
   */
  private int raw(String reply) throws IOException {
    ServerSocket server = new ServerSocket(0, 50, LOOPBACK);
    this.closing.add(server);
    background(() -> {
      while (true) {
        Socket socket = server.accept();
        this.closing.add(socket);
        // A single read of up to 4096 bytes takes the request before the reply is sent.
        socket.getInputStream().read(new byte[4096]);
        socket.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
        // With an empty reply the socket stays open, so the client waits until it times out or the
        // connection closes.
        if (!reply.isEmpty()) {
          socket.close();
        }
      }
    });
    return server.getLocalPort();
  }

  private static <T> FutureTask<T> background(Callable<T> call) {
    FutureTask<T> task = new FutureTask<>(call);
    Thread thread = new Thread(task);
    // The daemon flag keeps the endless accept loops from holding the JVM open.
    thread.setDaemon(true);
    thread.start();
    return task;
  }

  private static String failure(FutureTask<Integer> task) throws Exception {
    // This waits at most 5 s and returns the message of the exception that the task threw.
    return assertThrows(ExecutionException.class, () -> task.get(5, TimeUnit.SECONDS))
        .getCause().getMessage();
  }

  private void awaitCount(int count) throws InterruptedException {
    // The poll runs at most 100 times with 50 ms sleeps, about 5 s, before the assertion checks
    // the final value.
    for (int i = 0; i < 100 && this.agent.getCounters()[0] != count; i++) {
      Thread.sleep(50);
    }
    assertEquals(count, this.agent.getCounters()[0]);
  }

  private String[] stackInstances() {
    return (String[]) this.agent.getMuxConfiguration().get(MuxHandler.CONF_STACK_INSTANCE);
  }

  private static String body(HttpClient client) {
    return new String(client.getResponse(), StandardCharsets.UTF_8);
  }

  private static String remotePort(HttpClient client) {
    // In the echo's first line, for example "GET / HTTP/1.1 54321", field 3 is the client's port.
    return body(client).split("[ \n]")[3];
  }
}
