package com.caltarex.http.agent;

import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.ConfigListener;

import com.caltarex.http.agent.client.HttpClient;
import com.caltarex.http.agent.client.HttpSocket;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.MuxContext;
import com.caltarex.mux.MuxHandler;
import com.caltarex.mux.socket.SimpleTcpSocket;
import com.caltarex.mux.util.MuxClientManager;
import com.caltarex.mux.util.MuxConnectionManager;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The MUX handler of the HTTP Agent. It simply handles simple TCP sockets for
 * HTTP connections.
 */
public class Agent extends MuxHandler implements ConfigListener {

  /**
   * Major version sits in the high 16 bits and minor in the low 16, so 0x00010000 reads as 1.0.
   */
  private static final int VERSION = 0x00010000;
  private static final int APP_HTTP_STACK = 266;

  /**
   * Single-slot array returned by getCounters; it is also the lock guarding count, since socket
   * events arrive on different threads.
   */
  private int[] counters = {0};
  private int count = 0;

  protected MuxConnectionManager connectionManager = new MuxConnectionManager();

  public static final String STACK_INSTANCE = "httpagent.stack";
  public static final String PROXY = "httpagent.proxy";
  public static final String TIMEOUT = "httpagent.timeout";

  /**
   * Constructor
   * 
   * @param id
   *          the agent ID
   * @param name
   *          the agent name
   * @param description
   *          the agent description
   * @param context
   *          the MUX context
   */
  public Agent(int id, String name, String description, MuxContext context) {
    super(id, name, description, context);
    // Registers this agent for the HTTP stack id so the MUX only connects it to stacks of that
    // type.
    int[] stackId = {
        APP_HTTP_STACK
    };
    getMuxConfiguration().put(CONF_STACK_ID, stackId);
  }

  /**
   * Initialization
   */
  public void init(Config c) throws ConfigException {
    // Must be set before any proxylet asks for an HttpClient, so the factory picks this MUX-based
    // implementation.
    System.setProperty("com.caltarex.proxylet.http.HttpClient.class",
        "com.caltarex.http.agent.client.HttpClient");
    // HttpClient picks its MUX connections from this shared manager, which muxOpened and muxClosed
    // keep up to date.
    HttpClient.setMuxConnectionManager(connectionManager);
    c.registerListener(this, STACK_INSTANCE);
    c.registerListener(this, PROXY);
    c.registerListener(this, TIMEOUT);
    // Applies the current values once at startup, because registering a listener only reports
    // later changes.
    propertyChanged(c, new String[] { STACK_INSTANCE, PROXY, TIMEOUT });
  }

  public synchronized void propertyChanged(Config config, String[] properties)
      throws ConfigException {
    for (int i = 0; i < properties.length; i++) {
      if (properties[i].equals(STACK_INSTANCE)) {
        // "*" or an unset property means any stack instance; the empty array is how that is passed
        // to the MUX configuration.
        String tmp = config.getString(STACK_INSTANCE, "*").trim();
        if (tmp.equals("*")) {
          getTracer().logDebug("Available for any http stack");
          getMuxConfiguration().put(CONF_STACK_INSTANCE, new String[] {});
        } else {
          // Instance names are whitespace separated, e.g. "a b" gives {"a", "b"}.
          StringTokenizer st = new StringTokenizer(tmp);
          String[] tab = new String[st.countTokens()];
          int index = 0;
          while (st.hasMoreTokens()) {
            tab[index] = st.nextToken();
            getTracer().logDebug("Serving http stack: " + tab[index]);
            index++;
          }
          getMuxConfiguration().put(CONF_STACK_INSTANCE, tab);
        }
      } else if (properties[i].equals(PROXY)) {
        String tmp = config.getString(PROXY, "").trim();
        if (tmp.equals("")) {
          getTracer().logDebug("Using no proxy");
          HttpClient.setProxy(null);
        } else {
          getTracer().logDebug("Using proxy: " + tmp);
          HttpClient.setProxy(tmp);
        }
      } else if (properties[i].equals(TIMEOUT)) {
        // Configured in seconds and stored in milliseconds: 60 becomes 60000, which bounds both
        // socket open and read waits.
        Utils.REQ_TIMEOUT = config.getInt(TIMEOUT, 60) * 1000;
        getTracer()
            .logDebug("Timeout set to: " + Utils.REQ_TIMEOUT / 1000);
      }
    }
  }

  public void destroy() {
  }

  public void commandEvent(int cmdId, int[] params, String[] data) {
  }

  public int[] getCounters() {
    // Copies count in without taking the counters lock, so the value may lag a concurrent update.
    counters[0] = count;
    return counters;
  }

  public int getMajorVersion() {
    return (VERSION & 0xFFFF0000) >> 16;
  }

  public int getMinorVersion() {
    return VERSION & 0x0000FFFF;
  }

  /**
   * Called when the MUX has been connected. Attaches a MuxClientManager to the
   * MUX connection. This object will be used to dispatch incoming TCP socket
   * open events.
   */
  public void muxOpened(MuxConnection conn) {
    connectionManager.addMuxConnection(conn);
    // Slot 0 must hold the MuxClientManager; Utils.getMuxClientManager reads it from there.
    conn.setAttributes(new Object[] {
      new MuxClientManager()
    });
  }

  /**
   * Called when the MUX has been disconnected. Handles the reset of all opened
   * TCP sockets.
   */
  public void muxClosed(MuxConnection conn) {
    // Removed first so no new HttpClient picks this connection while its sockets are being torn
    // down.
    connectionManager.removeMuxConnection(conn);
    // socket type 2: TCP sockets
    Enumeration en = conn.getSocketManager().getSockets(2);
    while (en.hasMoreElements()) {
      HttpSocket s = (HttpSocket) en.nextElement();
      // Marks each socket closed and wakes any reader blocked on it, so pending requests end
      // instead of waiting for the timeout.
      s.closed();
      synchronized (counters) {
        count--;
      }
    }
    // Cancels clients still waiting for a socket to open on this connection.
    Utils.getMuxClientManager(conn).cancelMuxClients();
    conn.getSocketManager().removeSockets(2);
  }

  /**
   * Handler for incoming TCP socket open events.
   */
  public void tcpSocketConnected(MuxConnection conn, int sockId,
      int srcAddr, int srcPort, int dstAddr, int dstPort, int errorCode,
      int timeout, boolean keepAlive, boolean exceptions, long identifier,
      int meta) {
    if (errorCode != 0) {
      // The stack could not open the socket: the waiting open fails and nothing is registered.
      SimpleTcpSocket failed = Utils.getMuxClientManager(conn).removeMuxClient(identifier);
      if (failed != null)
        failed.setOpened(false);
      return;
    }
    // Matches the open event to the HttpSocket that asked for it, using the identifier passed at
    // creation.
    HttpSocket socket = (HttpSocket) SimpleTcpSocket.notify(Utils
        .getMuxClientManager(conn), identifier, sockId, srcAddr, dstAddr,
        dstPort);
    if (socket == null) {
      // No local socket matches; the socket is closed back to the stack only when meta is 0.
      if (meta == 0)
        conn.sendTcpSocketClose(sockId);
      return;
    }
    conn.getSocketManager().addSocket(socket);
    synchronized (counters) {
      count++;
    }
  }

  /**
   * Handler for incoming TCP socket close events.
   */
  public void tcpSocketClosed(MuxConnection conn, int sockId) {
    // Only sockets still registered are closed and counted, so a second close event for the same
    // id does not decrement twice.
    HttpSocket socket = (HttpSocket) conn.getSocketManager().removeSocket(
        2, sockId);
    if (socket != null) {
      socket.closed();
      synchronized (counters) {
        count--;
      }
    }
  }

  /**
   * Handler for incoming TCP socket data events.
   */
  public void tcpSocketData(MuxConnection conn, int sockId, long timeStamp,
      byte[] buf, int offset, int len) {
    HttpSocket hmuxSocket = (HttpSocket) conn.getSocketManager().getSocket(
        2, sockId);
    if (hmuxSocket != null) {
      hmuxSocket.dataReceived(buf, offset, len);
    }
  }

}
