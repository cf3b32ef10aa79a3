/*
 * Binds one path to a ResourceAccessor and forwards every Resource call to it with that path. The
 * source therefore decides how data and metadata are read and whether a missing file raises
 * ResourceRemovedException.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

import org.zeroturnaround.javarebel.Resource;

public class VirtualResource implements Resource {

  /**
   * Kept as given and passed unchanged to every source call.
   */
  private final String path;
  private final ResourceAccessor source;

  public VirtualResource(String path, ResourceAccessor source) {
    this.path = path;
    this.source = source;
  }

  public byte[] getBytes() throws ResourceRemovedException {
    return source.getBytes(path);
  }

  public InputStream openStream() throws ResourceRemovedException {
    return source.openStream(path);
  }

  public long lastModified() {
    return source.getLastModified(path);
  }

  public long getContentLength() {
    return source.getContentLength(path);
  }

  public URL toURL() {
    return source.getURL(path);
  }

  public boolean isDirectory() {
    return source.isDirectory2(path);
  }

  public String toString() {
    return "Virtual Resource [" + path + ", " + source + "]";
  }
}
