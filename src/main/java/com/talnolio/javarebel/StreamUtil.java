package com.talnolio.javarebel;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers. None of them closes the stream it reads.
 */
public class StreamUtil {

  /**
   * Closes a possibly null stream; a failure is ignored.
   */
  public static void close(Closeable c) {
    closeQuietly(c);
  }

  public static void closeQuietly(Closeable c) {
    if (c == null) return;
    try {
      c.close();
    }
    catch (IOException e) {
      // ignored
    }
  }

  public static void copy(InputStream in, OutputStream out) throws IOException {
    byte[] buf = new byte[8192];
    int n;
    while ((n = in.read(buf)) != -1) {
      out.write(buf, 0, n);
    }
  }

  public static byte[] readFully(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    copy(in, out);
    return out.toByteArray();
  }

  public static byte[] readBytes(InputStream in) throws IOException {
    return readFully(in);
  }
}
