// Stand-in for the gateway's HTTP response, filled by HttpInputStream.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;

import java.io.ByteArrayOutputStream;

public class HttpResponseFacade implements HttpResponse {

  int status;
  String reason;
  final HttpHeaders headers = new HttpHeaders();
  final ByteArrayOutputStream content = new ByteArrayOutputStream();
  private HttpRequestFacade request;

  public void setRequest(HttpRequestFacade request) {
    this.request = request;
  }

  public int getStatus() {
    return this.status;
  }

  public String getReason() {
    return this.reason;
  }

  public String getHeader(String name) {
    return this.headers.getHeader(name);
  }

  public HttpHeaders getHeaders() {
    return this.headers;
  }

  /**
   * The body's bytes, empty when there is none.
   */
  public byte[] getContent() {
    return this.content.toByteArray();
  }
}
