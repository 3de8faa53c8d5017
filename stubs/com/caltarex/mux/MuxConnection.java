// Stand-in for a MUX connection to an HTTP stack: the stack is not rebuilt, so this class opens the
// TCP connections itself with java.net sockets and reports their events to its handler.
package com.caltarex.mux;

import com.caltarex.mux.socket.SocketManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MuxConnection {

  private final MuxHandler handler;
  private final SocketManager socketManager = new SocketManager();
  private final Map<Integer, Socket> sockets = new ConcurrentHashMap<>();
  private final AtomicInteger nextSockId = new AtomicInteger();
  private Object[] attributes;

  public MuxConnection(MuxHandler handler) {
    this.handler = handler;
  }

  /**
   * Connects to remoteHost:remotePort and reports it with tcpSocketConnected before any data; a
   * failed connection is reported there with a non-zero error code.
   */
  public void sendTcpSocketConnect(long identifier, String remoteHost, int remotePort,
      long timeout) {
    Socket socket = new Socket();
    try {
      socket.connect(new InetSocketAddress(remoteHost, remotePort), (int) timeout);
    } catch (IOException e) {
      this.handler.tcpSocketConnected(this, 0, 0, 0, 0, remotePort, 1, 0, false, false,
          identifier, 0);
      return;
    }
    int sockId = this.nextSockId.incrementAndGet();
    this.sockets.put(sockId, socket);
    this.handler.tcpSocketConnected(this, sockId, toInt(socket.getLocalAddress().getAddress()),
        socket.getLocalPort(), toInt(socket.getInetAddress().getAddress()), remotePort, 0, 0,
        false, false, identifier, 0);
    Thread reader = new Thread(() -> read(sockId, socket), "mux-socket-" + sockId);
    reader.setDaemon(true);
    reader.start();
  }

  public boolean sendTcpSocketData(int sockId, byte[] data, int off, int len) {
    Socket socket = this.sockets.get(sockId);
    if (socket == null) {
      return false;
    }
    try {
      socket.getOutputStream().write(data, off, len);
      return true;
    } catch (IOException e) {
      return false;
    }
  }

  public void sendTcpSocketClose(int sockId) {
    Socket socket = this.sockets.get(sockId);
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  public void setAttributes(Object[] attributes) {
    this.attributes = attributes;
  }

  public Object[] getAttributes() {
    return this.attributes;
  }

  public SocketManager getSocketManager() {
    return this.socketManager;
  }

  private void read(int sockId, Socket socket) {
    byte[] buf = new byte[8192];
    try (InputStream in = socket.getInputStream()) {
      int n;
      while ((n = in.read(buf)) != -1) {
        this.handler.tcpSocketData(this, sockId, System.currentTimeMillis(), buf, 0, n);
      }
    } catch (IOException e) {
    } finally {
      this.sockets.remove(sockId);
      this.handler.tcpSocketClosed(this, sockId);
    }
  }

  private static int toInt(byte[] address) {
    return java.nio.ByteBuffer.wrap(address).getInt();
  }
}
