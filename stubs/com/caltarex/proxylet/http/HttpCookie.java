// Stand-in for the proxylet API's HTTP cookie: name, value and the attributes of its Set-Cookie.
package com.caltarex.proxylet.http;

public class HttpCookie {

  private final java.net.HttpCookie cookie;

  public HttpCookie(java.net.HttpCookie cookie) {
    this.cookie = cookie;
  }

  public String getName() {
    return this.cookie.getName();
  }

  public String getValue() {
    return this.cookie.getValue();
  }

  public String getPath() {
    return this.cookie.getPath();
  }

  public String getDomain() {
    return this.cookie.getDomain();
  }

  /**
   * Seconds; -1 when the cookie lasts for the session.
   */
  public long getMaxAge() {
    return this.cookie.getMaxAge();
  }

  public boolean getSecure() {
    return this.cookie.getSecure();
  }

  public boolean isHttpOnly() {
    return this.cookie.isHttpOnly();
  }
}
