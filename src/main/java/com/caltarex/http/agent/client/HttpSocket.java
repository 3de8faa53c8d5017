/*
 * Turns a stack TCP socket into blocking Java streams for HttpClient. The agent's event handlers
 * push incoming bytes through dataReceived and close events through closed. Both notify the
 * socket's monitor, which wakes a read that is waiting. The socket starts marked closed and is
 * opened on demand when the output stream is requested, and writes then go to the stack through
 * sendData. The monitor guards the closed flag and the receive buffer.
 */
package com.caltarex.http.agent.client;

import alcatel.tess.hometop.gateways.utils.ByteBuffer;

import com.caltarex.http.agent.Utils;
import com.caltarex.mux.MuxConnection;
import com.caltarex.mux.socket.SimpleTcpSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpSocket extends SimpleTcpSocket {

  /**
   * Stays true until an open succeeds and becomes true again after a close event; once it is set
   * and the buffer is empty, reads return end of stream.
   */
  private boolean closed;
  /**
   * Holds bytes received from the stack but not yet read; read takes them from the front.
   */
  private ByteBuffer buffer = new ByteBuffer(16);
  private OutputStreamWrapper out;
  private InputStreamWrapper in;

  public HttpSocket(MuxConnection conn, String remoteHost, int remotePort,
      long identifier) {
    super(conn, remoteHost, 0, remotePort, 0, 0, false, identifier);
    this.setRemoteHost(remoteHost);
    this.closed = true;
  }

  private boolean open() {
    synchronized (this) {
      if (!this.closed)
        return true;
      // Blocks until the stack answers or REQ_TIMEOUT ms pass; the result decides whether the
      // socket counts as open. The lock is held so a second open or a close event waits for it.
      boolean ret = this.open(Utils
          .getMuxClientManager(this.getMuxConnection()), Utils.REQ_TIMEOUT);
      this.closed = !ret;
      return ret;
    }
  }

  /**
   * Getting the input stream does not open the socket. A read before the output stream is
   * requested finds it closed and returns -1 at once if nothing is buffered.
   */
  public InputStream getInputStream() {
    if (this.in == null)
      this.in = new InputStreamWrapper();
    return this.in;
  }

  public OutputStream getOutputStream() throws IOException {
    if (this.out == null)
      this.out = new OutputStreamWrapper();
    // The wrapper is created once, but every call checks the open state and tries to open again
    // while closed.
    if (!this.open())
      throw new IOException("Host unreachable");
    return this.out;
  }

  public void closed() {
    synchronized (this) {
      this.closed = true;
      // Wakes a reader blocked in read so it returns end of stream rather than waiting out
      // REQ_TIMEOUT.
      this.notify();
    }
  }

  public void dataReceived(byte[] buf, int offset, int len) {
    synchronized (this) {
      this.buffer.append(buf, offset, len);
      // Wakes a waiting reader; if no reader is waiting, the bytes stay buffered.
      this.notify();
    }
  }

  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("HttpSocket [");
    buf.append("sockId=");
    buf.append(getSockId());
    buf.append(", identifier=");
    buf.append(getConnectionId());
    buf.append(", remoteHost=");
    buf.append(getRemoteAddr());
    buf.append(", remotePort=");
    buf.append(getRemotePort());
    buf.append(isSecure() ? ", secure]" : ", not-secure]");
    return buf.toString();
  }

  private class OutputStreamWrapper extends OutputStream {

    @Override
    public void write(int b) throws IOException {
      this.write(new byte[] {
          (byte) b
      }, 0, 1);
    }

    @Override
    public void write(byte[] b) throws IOException {
      this.write(b, 0, b.length);
    }

    /**
     * sendData is called without holding the monitor, so a write does not block dataReceived or
     * closed; a false result becomes an IOException.
     */
    @Override
    public void write(byte[] b, int off, int len) throws IOException {
      synchronized (HttpSocket.this) {
        if (HttpSocket.this.closed)
          throw new IOException("Socket closed");

      }
      if (!HttpSocket.this.sendData(b, off, len, false))
        throw new IOException("Failed to send data to the stack");
    }

    /**
     * Writes go straight to sendData, so nothing is buffered and there is nothing to flush.
     */
    @Override
    public void flush() {
    }

    /**
     * Closing either stream closes the whole socket.
     */
    @Override
    public void close() {
      HttpSocket.this.close();
    }

  }

  public class InputStreamWrapper extends InputStream {

    @Override
    public int read() {
      byte[] buf = new byte[1];
      if (this.read(buf) == -1)
        return -1;
      // The mask gives 0 to 255, so a byte of 0xFF is not mistaken for the -1 end of stream.
      return buf[0] & 0xff;
    }

    @Override
    public int read(byte[] b) {
      return this.read(b, 0, b.length);
    }

    /**
     * Returns up to len buffered bytes without waiting. Otherwise, if still open, it waits once
     * for up to REQ_TIMEOUT ms and returns whatever arrived. An empty buffer after the wait gives
     * -1, and the socket is closed if no close event came. Example: with 10 bytes buffered and len
     * 4, it returns 4 and leaves 6 for the next call.
     */
    @Override
    public int read(byte[] b, int offset, int len) {
      synchronized (HttpSocket.this) {
        if (HttpSocket.this.buffer.size() != 0) {
          byte[] tmp = HttpSocket.this.buffer.toByteArray(false);
          int minLength = len < HttpSocket.this.buffer.size() ? len
              : HttpSocket.this.buffer.size();
          System.arraycopy(tmp, 0, b, offset, minLength);
          HttpSocket.this.buffer.shiftLeft(minLength);
          return minLength;
        }

        if (HttpSocket.this.closed) {
          // end of stream
          return -1;
        }
        try {
          // the whole content may not have been received
          // we wait for the data from the stack a while
          HttpSocket.this.wait(Utils.REQ_TIMEOUT);
        } catch (InterruptedException e) {
          // The interrupt flag is restored, and the read goes on as if the wait had ended.
          Thread.currentThread().interrupt();
        }
        if (HttpSocket.this.buffer.size() != 0) {
          byte[] tmp = HttpSocket.this.buffer.toByteArray(false);
          int minLength = len < HttpSocket.this.buffer.size() ? len
              : HttpSocket.this.buffer.size();
          System.arraycopy(tmp, 0, b, offset, minLength);
          HttpSocket.this.buffer.shiftLeft(minLength);
          return minLength;
        } else if (!HttpSocket.this.closed)
          // timed out
          this.close();
      }
      return -1;
    }

    @Override
    public void close() {
      HttpSocket.this.close();
    }

  }
}
