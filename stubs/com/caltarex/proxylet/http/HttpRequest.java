// Stand-in for the proxylet API's view of a sent HTTP request.
package com.caltarex.proxylet.http;

public interface HttpRequest {

  HttpURL getURL();

  HttpHeaders getHeaders();

  HttpResponse getResponse();
}
