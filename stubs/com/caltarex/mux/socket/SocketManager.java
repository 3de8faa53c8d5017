// Stand-in for the MUX connection's socket registry: sockets by type and sockId, safe across
// threads.
package com.caltarex.mux.socket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class SocketManager {

  private final Map<Integer, Map<Integer, SimpleTcpSocket>> sockets = new HashMap<>();

  public synchronized void addSocket(SimpleTcpSocket socket) {
    sockets(socket.getType()).put(socket.getSockId(), socket);
  }

  public synchronized SimpleTcpSocket getSocket(int type, int sockId) {
    return sockets(type).get(sockId);
  }

  public synchronized SimpleTcpSocket removeSocket(int type, int sockId) {
    return sockets(type).remove(sockId);
  }

  public synchronized Enumeration<SimpleTcpSocket> getSockets(int type) {
    return Collections.enumeration(new ArrayList<>(sockets(type).values()));
  }

  public synchronized void removeSockets(int type) {
    this.sockets.remove(type);
  }

  private Map<Integer, SimpleTcpSocket> sockets(int type) {
    return this.sockets.computeIfAbsent(type, t -> new HashMap<>());
  }
}
