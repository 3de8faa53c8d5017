// Stand-in for the proxylet API's HTTP headers: names kept as received, looked up without case.
package com.caltarex.proxylet.http;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HttpHeaders {

  private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

  public Enumeration<String> getHeaderNames() {
    return Collections.enumeration(this.headers.keySet());
  }

  /**
   * The header's values joined by ", "; null when it is not set.
   */
  public String getHeader(String name) {
    List<String> values = this.headers.get(name);
    return values == null ? null : String.join(", ", values);
  }

  public void setHeader(String name, String value) {
    this.headers.remove(name);
    addHeader(name, value);
  }

  public void addHeader(String name, String value) {
    this.headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
  }

  /**
   * The cookies of each Set-Cookie header.
   */
  public Enumeration<HttpCookie> getCookies() {
    List<HttpCookie> cookies = new ArrayList<>();
    for (String value : this.headers.getOrDefault("Set-Cookie", List.of())) {
      for (java.net.HttpCookie cookie : java.net.HttpCookie.parse("Set-Cookie: " + value)) {
        cookies.add(new HttpCookie(cookie));
      }
    }
    return Collections.enumeration(cookies);
  }
}
