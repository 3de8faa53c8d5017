/*
 * Holds the request timeout in milliseconds, used by socket opens and reads, and returns the
 * client manager stored as a connection's first attribute.
 */
package com.caltarex.http.agent;

import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.util.MuxClientManager;

public class Utils {

  public static long REQ_TIMEOUT = 60 * 1000;

  public static MuxClientManager getMuxClientManager(MuxConnection conn) {
    return (MuxClientManager) conn.getAttributes()[0];
  }

}
