// Stand-in for the gateway's HTTP reader: parses a response (status line, headers and body) from a
// stream, reading nothing past its end.
package alcatel.tess.hometop.gateways.proxylet.http;

import java.io.IOException;
import java.io.InputStream;

public class HttpInputStream {

  private static final int STATUS = 0, HEADERS = 1, BODY = 2, CHUNK_SIZE = 3, CHUNK_DATA = 4,
      CHUNK_END = 5, TRAILERS = 6;

  private final InputStream in;
  private final StringBuilder line = new StringBuilder();
  private final byte[] buf = new byte[8192];
  private boolean block;
  private int state = STATUS;
  /**
   * Bytes left in the body or the chunk; -1 when the body lasts until the end of the stream.
   */
  private long remaining;

  public HttpInputStream(InputStream in) {
    this.in = in;
  }

  public void doBlock(boolean block) {
    this.block = block;
  }

  /**
   * Reads on with the response: 0 when it is complete, -1 when the stream ended before that, 1
   * when more data is needed and the stream does not block.
   */
  public int readResponse(HttpResponseFacade response) throws IOException {
    while (true) {
      if (!this.block && this.in.available() == 0) {
        return 1;
      }
      if (this.state == BODY || this.state == CHUNK_DATA) {
        int len = this.remaining < 0 ? this.buf.length : (int) Math.min(this.buf.length,
            this.remaining);
        int n = this.in.read(this.buf, 0, len);
        if (n == -1) {
          return end(this.remaining < 0 ? 0 : -1);
        }
        response.content.write(this.buf, 0, n);
        if (this.remaining > 0 && (this.remaining -= n) == 0) {
          if (this.state == BODY) {
            return end(0);
          }
          this.state = CHUNK_END;
        }
        continue;
      }
      int b = this.in.read();
      if (b == -1) {
        return end(-1);
      }
      if (b != '\n') {
        this.line.append((char) b);
        continue;
      }
      String text = this.line.toString().trim();
      this.line.setLength(0);
      switch (this.state) {
      case STATUS:
        // e.g. "HTTP/1.1 200 OK"
        String[] parts = text.split(" ", 3);
        response.status = Integer.parseInt(parts[1]);
        response.reason = parts.length > 2 ? parts[2] : "";
        this.state = HEADERS;
        break;
      case HEADERS:
        if (!text.isEmpty()) {
          int colon = text.indexOf(':');
          response.headers.addHeader(text.substring(0, colon).trim(),
              text.substring(colon + 1).trim());
          break;
        }
        String encoding = response.getHeader("Transfer-Encoding");
        String length = response.getHeader("Content-Length");
        int status = response.status;
        if (status / 100 == 1 || status == 204 || status == 304) {
          return end(0);
        } else if (encoding != null && encoding.toLowerCase().contains("chunked")) {
          this.state = CHUNK_SIZE;
        } else if (length != null) {
          this.remaining = Long.parseLong(length.trim());
          if (this.remaining == 0) {
            return end(0);
          }
          this.state = BODY;
        } else {
          this.remaining = -1;
          this.state = BODY;
        }
        break;
      case CHUNK_SIZE:
        // the size is in hex, maybe followed by ";extensions"
        this.remaining = Long.parseLong(text.split(";")[0].trim(), 16);
        this.state = this.remaining == 0 ? TRAILERS : CHUNK_DATA;
        break;
      case CHUNK_END:
        this.state = CHUNK_SIZE;
        break;
      default:
        if (text.isEmpty()) {
          return end(0);
        }
      }
    }
  }

  private int end(int result) {
    this.state = STATUS;
    this.line.setLength(0);
    return result;
  }
}
