/*
 * Connection over a BytecodeResource's in-memory bytes; there is nothing to open, so connect does
 * nothing, and each getInputStream returns a fresh stream over the current array.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class BytecodeUrlConnection extends URLConnection {
  private final BytecodeResource resource;

  protected BytecodeUrlConnection(BytecodeResource resource, URL url) {
    super(url);
    this.resource = resource;
  }

  public void connect() throws IOException {
    // Already connected.
  }

  public InputStream getInputStream() {
    return new ByteArrayInputStream(resource.bytes);
  }

  /**
   * Gives the length of the bytes at call time; a setBytes call between this and getInputStream
   * can make the two differ.
   */
  public int getContentLength() {
    return resource.bytes.length;
  }
}
