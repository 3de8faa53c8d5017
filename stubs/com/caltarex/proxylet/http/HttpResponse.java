// Stand-in for the proxylet API's view of a received HTTP response.
package com.caltarex.proxylet.http;

public interface HttpResponse {

  int getStatus();

  String getReason();

  HttpHeaders getHeaders();

  byte[] getContent();
}
