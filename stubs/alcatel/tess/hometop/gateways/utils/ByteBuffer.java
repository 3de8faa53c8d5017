// Stand-in for the gateway utilities' growable byte buffer.
package alcatel.tess.hometop.gateways.utils;

import java.util.Arrays;

public class ByteBuffer {

  private byte[] bytes;
  private int size;

  public ByteBuffer(int initialCapacity) {
    this.bytes = new byte[initialCapacity];
  }

  public void append(byte[] buf, int off, int len) {
    if (this.size + len > this.bytes.length) {
      this.bytes = Arrays.copyOf(this.bytes, Math.max(this.bytes.length * 2, this.size + len));
    }
    System.arraycopy(buf, off, this.bytes, this.size, len);
    this.size += len;
  }

  public int size() {
    return this.size;
  }

  /**
   * Gives the first size() bytes; without copy, the internal array itself, which may be longer.
   */
  public byte[] toByteArray(boolean copy) {
    return copy ? Arrays.copyOf(this.bytes, this.size) : this.bytes;
  }

  public void shiftLeft(int n) {
    System.arraycopy(this.bytes, n, this.bytes, 0, this.size - n);
    this.size -= n;
  }
}
