// Stand-in for the MUX API's set of open MUX connections.
package com.caltarex.mux.util;

import com.caltarex.mux.MuxConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;

public class MuxConnectionManager {

  private final List<MuxConnection> connections = new CopyOnWriteArrayList<>();

  public void addMuxConnection(MuxConnection conn) {
    this.connections.add(conn);
  }

  public void removeMuxConnection(MuxConnection conn) {
    this.connections.remove(conn);
  }

  /**
   * One of the connections at random; null when there is none.
   */
  public MuxConnection getRandomMuxConnection() {
    Object[] all = this.connections.toArray();
    return all.length == 0 ? null
        : (MuxConnection) all[ThreadLocalRandom.current().nextInt(all.length)];
  }
}
