// Stand-in for the MUX host's handler base class: its configuration, its tracer and the socket
// callbacks that the stack calls.
package com.caltarex.mux;

import alcatel.tess.hometop.gateways.tracer.Tracer;

import java.util.Hashtable;
import java.util.Map;

public abstract class MuxHandler {

  public static final String CONF_STACK_ID = "stack.id";
  public static final String CONF_STACK_INSTANCE = "stack.instance";

  private final Map<String, Object> configuration = new Hashtable<>();
  private final Tracer tracer;

  public MuxHandler(int id, String name, String description, MuxContext context) {
    this.tracer = new Tracer(name);
  }

  public Map<String, Object> getMuxConfiguration() {
    return this.configuration;
  }

  public Tracer getTracer() {
    return this.tracer;
  }

  public abstract void tcpSocketConnected(MuxConnection conn, int sockId, int srcAddr,
      int srcPort, int dstAddr, int dstPort, int errorCode, int timeout, boolean keepAlive,
      boolean exceptions, long identifier, int meta);

  public abstract void tcpSocketClosed(MuxConnection conn, int sockId);

  public abstract void tcpSocketData(MuxConnection conn, int sockId, long timeStamp, byte[] buf,
      int offset, int len);
}
