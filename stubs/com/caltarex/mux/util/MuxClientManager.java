// Stand-in for the MUX API's registry of sockets waiting for the stack to answer their open.
package com.caltarex.mux.util;

import com.caltarex.mux.socket.SimpleTcpSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MuxClientManager {

  private final Map<Long, SimpleTcpSocket> clients = new HashMap<>();

  public synchronized void addMuxClient(long identifier, SimpleTcpSocket socket) {
    this.clients.put(identifier, socket);
  }

  public synchronized SimpleTcpSocket removeMuxClient(long identifier) {
    return this.clients.remove(identifier);
  }

  /**
   * Wakes every waiting socket so that its open returns false.
   */
  public void cancelMuxClients() {
    ArrayList<SimpleTcpSocket> waiting;
    synchronized (this) {
      waiting = new ArrayList<>(this.clients.values());
      this.clients.clear();
    }
    for (SimpleTcpSocket socket : waiting) {
      socket.setOpened(false);
    }
  }
}
