// Stand-in for the proxylet API's HTTP client, as proxylets hold it.
package com.caltarex.proxylet.http;

import java.io.IOException;
import java.util.Hashtable;

public interface HttpClient {

  int doGET() throws IOException;

  int doPOST(String contentType, byte[] content) throws IOException;

  int doOPTIONS() throws IOException;

  void setHeader(String name, String value);

  byte[] getResponse();

  Hashtable getHeaders();

  int getStatus();

  String getReason();

  void setProtocol(int protocol);

  HttpURL getURL();

  HttpRequest getHttpRequest();

  HttpResponse getHttpResponse();

  void setConnectTimeout(int timeout);

  void setReadTimeout(int timeout);
}
