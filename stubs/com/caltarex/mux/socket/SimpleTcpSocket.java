// Stand-in for the MUX API's TCP socket: opened through the stack, its data and close sent through
// the MUX connection.
package com.caltarex.mux.socket;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.util.MuxClientManager;

public class SimpleTcpSocket {

  /**
   * The socket type under which the socket manager keeps TCP sockets.
   */
  public static final int TYPE_TCP = 2;

  private final MuxConnection conn;
  private final long connectionId;
  private final boolean secure;
  private final Object openLock = new Object();
  private Boolean opened;
  private String remoteHost;
  private int remoteAddr;
  private int remotePort;
  private int sockId;

  public SimpleTcpSocket(MuxConnection conn, String remoteHost, int remoteAddr, int remotePort,
      int localAddr, int localPort, boolean secure, long connectionId) {
    this.conn = conn;
    this.remoteHost = remoteHost;
    this.remoteAddr = remoteAddr;
    this.remotePort = remotePort;
    this.secure = secure;
    this.connectionId = connectionId;
  }

  /**
   * Asks the stack to connect and waits up to timeout ms for its answer, given through notify,
   * setOpened or MuxClientManager.cancelMuxClients.
   */
  public boolean open(MuxClientManager manager, long timeout) {
    synchronized (this.openLock) {
      this.opened = null;
    }
    manager.addMuxClient(this.connectionId, this);
    this.conn.sendTcpSocketConnect(this.connectionId, this.remoteHost, this.remotePort, timeout);
    long end = System.currentTimeMillis() + timeout;
    synchronized (this.openLock) {
      try {
        for (long left = timeout; this.opened == null && left > 0; left = end
            - System.currentTimeMillis()) {
          this.openLock.wait(left);
        }
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      if (this.opened == null) {
        manager.removeMuxClient(this.connectionId);
      }
      return this.opened == Boolean.TRUE;
    }
  }

  /**
   * Gives the answer to a pending open and wakes it.
   */
  public void setOpened(boolean opened) {
    synchronized (this.openLock) {
      this.opened = opened;
      this.openLock.notifyAll();
    }
  }

  /**
   * Hands the open answer for identifier to the socket waiting for it; null when none waits.
   */
  public static SimpleTcpSocket notify(MuxClientManager manager, long identifier, int sockId,
      int srcAddr, int dstAddr, int dstPort) {
    SimpleTcpSocket socket = manager.removeMuxClient(identifier);
    if (socket != null) {
      socket.sockId = sockId;
      socket.remoteAddr = dstAddr;
      socket.remotePort = dstPort;
      socket.setOpened(true);
    }
    return socket;
  }

  public boolean sendData(byte[] data, int off, int len, boolean copy) {
    return this.conn.sendTcpSocketData(this.sockId, data, off, len);
  }

  public void close() {
    this.conn.sendTcpSocketClose(this.sockId);
  }

  public int getType() {
    return TYPE_TCP;
  }

  public MuxConnection getMuxConnection() {
    return this.conn;
  }

  public int getSockId() {
    return this.sockId;
  }

  public long getConnectionId() {
    return this.connectionId;
  }

  public void setRemoteHost(String remoteHost) {
    this.remoteHost = remoteHost;
  }

  public String getRemoteHost() {
    return this.remoteHost;
  }

  public int getRemoteAddr() {
    return this.remoteAddr;
  }

  public int getRemotePort() {
    return this.remotePort;
  }

  public boolean isSecure() {
    return this.secure;
  }
}
