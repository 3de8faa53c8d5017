// Stand-in for what the MUX host hands each handler; the host is not rebuilt, so it holds nothing.
package com.caltarex.mux;

public class MuxContext {
}
