/*
 * Wraps a stream so that at most a given number of bytes can be read from it; once the count is
 * used up, every read reports end of stream.
 */
package com.talnolio.javarebel;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

class LimitedInputStream extends FilterInputStream {

  private long remaining;

  public LimitedInputStream(InputStream in, long limit) {
    super(in);
    this.remaining = limit;
  }

  public int read() throws IOException {
    if (remaining <= 0) {
      return -1;
    } else {
      int c = super.read();
      if (c != -1) remaining--;
      return c;
    }
  }

  public int read(byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  public int read(byte[] b, int off, int len) throws IOException {
    if (remaining <= 0) {
      return -1;
    } else if (remaining < len) {
      len = (int) remaining;
    }
    int c = super.read(b, off, len);
    if (c != -1) remaining -= c;
    return c;
  }
}
