// Stand-in for the gateway's HTTP request: its prolog, headers and body, written to a stream.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequest;
import com.caltarex.proxylet.http.HttpURL;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

public class HttpRequestFacade implements HttpRequest {

  private final Prolog prolog = new Prolog();
  private final HttpHeaders headers = new HttpHeaders();
  private final Body body = new Body();
  private HttpResponseFacade response;
  private int id;

  public void setId(int id) {
    this.id = id;
  }

  public int getId() {
    return this.id;
  }

  public Prolog getProlog() {
    return this.prolog;
  }

  public HttpURL getURL() {
    return this.prolog.url;
  }

  public HttpHeaders getHeaders() {
    return this.headers;
  }

  public void setHeader(String name, String value) {
    this.headers.setHeader(name, value);
  }

  public Body getBody() {
    return this.body;
  }

  public void setResponse(HttpResponseFacade response) {
    this.response = response;
  }

  public HttpResponseFacade getResponse() {
    return this.response;
  }

  /**
   * Writes the request line, a Host header from the current URL, the headers and the body. In proxy
   * mode the target is the whole URL, else the path with its query.
   */
  public void writeTo(OutputStream out, boolean proxyMode) throws IOException {
    HttpURL url = this.prolog.url;
    StringBuilder buf = new StringBuilder();
    buf.append(this.prolog.method).append(' ').append(proxyMode ? url.toString() : url.getFile())
        .append(' ').append(this.prolog.protocol).append("\r\n");
    buf.append("Host: ").append(url.getHost());
    if (url.getPort() != 80) {
      buf.append(':').append(url.getPort());
    }
    buf.append("\r\n");
    for (Enumeration<String> e = this.headers.getHeaderNames(); e.hasMoreElements();) {
      String name = e.nextElement();
      buf.append(name).append(": ").append(this.headers.getHeader(name)).append("\r\n");
    }
    buf.append("\r\n");
    byte[] head = buf.toString().getBytes(StandardCharsets.ISO_8859_1);
    byte[] message = new byte[head.length + this.body.content.length];
    System.arraycopy(head, 0, message, 0, head.length);
    System.arraycopy(this.body.content, 0, message, head.length, this.body.content.length);
    out.write(message);
    out.flush();
  }

  public static class Prolog {

    private String method;
    private HttpURL url;
    private String protocol;

    public void setMethod(String method) {
      this.method = method;
    }

    public void setURL(HttpURL url) {
      this.url = url;
    }

    public void setProtocol(String protocol) {
      this.protocol = protocol;
    }
  }

  public static class Body {

    private byte[] content = new byte[0];

    public void setContent(byte[] content, boolean copy) {
      this.content = copy ? content.clone() : content;
    }
  }
}
