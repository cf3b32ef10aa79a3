/*
 * Holds class bytecode in memory behind a URL string that starts with "jrbytecode:"; toURL builds
 * a URL whose stream handler serves these bytes, so readers of the URL see whatever setBytes
 * stored last.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.security.AccessController;
import java.security.PrivilegedActionException;

import org.zeroturnaround.javarebel.Resource;

public class BytecodeResource implements Resource {
  final String url;
  /**
   * Volatile, so bytes swapped in by setBytes on one thread are seen by later reads on other
   * threads, including BytecodeUrlConnection, which reads this field directly.
   */
  volatile byte[] bytes;

  public BytecodeResource(String url, byte[] bytes) {
    // For example, "/p/a/B.class" is stored as "jrbytecode:/p/a/B.class".
    this.url = "jrbytecode:" + url;
    this.bytes = bytes;
  }

  public void setBytes(byte[] bytes) {
    this.bytes = bytes;
  }

  public byte[] getBytes() {
    return bytes;
  }

  /**
   * Always 0; replacing the bytes does not change it.
   */
  public long lastModified() {
    return 0;
  }

  public String toString() {
    return url;
  }

  public URL toURL() {
    try {
      // The URL is built inside doPrivileged by UrlCreationAction, and a checked failure is
      // unwrapped and rethrown through AgentLocator.errorEchoAndWrap.
      return (URL)AccessController.doPrivileged(
          new UrlCreationAction(this)
      );
    } catch (PrivilegedActionException e) {
      throw AgentLocator.errorEchoAndWrap(e.getException());
    }
  }
}
