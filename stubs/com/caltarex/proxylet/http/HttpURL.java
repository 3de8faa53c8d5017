// Stand-in for the proxylet API's HTTP URL, handed on to java.net.URL.
package com.caltarex.proxylet.http;

import java.net.MalformedURLException;
import java.net.URL;

public class HttpURL {

  private URL url;

  public HttpURL(String url) throws MalformedURLException {
    this.url = new URL(url);
  }

  /**
   * Changes this URL in place; a relative value is resolved against the current one.
   */
  public void setValue(String value) throws MalformedURLException {
    this.url = new URL(this.url, value);
  }

  public String getHost() {
    return this.url.getHost();
  }

  public int getPort() {
    return this.url.getPort() == -1 ? 80 : this.url.getPort();
  }

  /**
   * The path with its query, "/" when the URL has no path.
   */
  public String getFile() {
    return this.url.getFile().isEmpty() ? "/" : this.url.getFile();
  }

  @Override
  public String toString() {
    return this.url.toString();
  }
}
