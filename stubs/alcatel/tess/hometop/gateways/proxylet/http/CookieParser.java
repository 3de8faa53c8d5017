// Stand-in for the gateway's cookie writer: a cookie as a Set-Cookie value.
package alcatel.tess.hometop.gateways.proxylet.http;

import com.caltarex.proxylet.http.HttpCookie;

public class CookieParser {

  /**
   * "name=value", then the attributes the cookie has, e.g. "id=42; Path=/".
   */
  public static String toString(HttpCookie cookie) {
    StringBuilder buf = new StringBuilder(cookie.getName()).append('=').append(cookie.getValue());
    if (cookie.getDomain() != null) {
      buf.append("; Domain=").append(cookie.getDomain());
    }
    if (cookie.getPath() != null) {
      buf.append("; Path=").append(cookie.getPath());
    }
    if (cookie.getMaxAge() != -1) {
      buf.append("; Max-Age=").append(cookie.getMaxAge());
    }
    if (cookie.getSecure()) {
      buf.append("; Secure");
    }
    if (cookie.isHttpOnly()) {
      buf.append("; HttpOnly");
    }
    return buf.toString();
  }
}
