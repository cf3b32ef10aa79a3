package com.talnolio.javarebel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.zeroturnaround.javarebel.Resource;

/**
 * A copy in memory of a resource that the JDK cannot open itself, such as an entry of a jar
 * inside a jar. Its URL has the source's spelling and is served from the copy.
 */
public class CachedResource implements Resource {

  /**
   * Names the source; its bytes are not read again.
   */
  final Resource resource;

  private final byte[] bytes;

  private final long lastModified;

  private final URL url;

  public CachedResource(Resource resource, byte[] bytes, long lastModified) {
    this.resource = resource;
    this.bytes = bytes;
    this.lastModified = lastModified;
    try {
      this.url = new URL(null, resource.toURL().toString(), new BytesUrlStreamHandler(this));
    }
    catch (MalformedURLException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  public byte[] getBytes() {
    return bytes;
  }

  public long lastModified() {
    return lastModified;
  }

  public URL toURL() {
    return url;
  }

  public String toString() {
    return url.toString();
  }

  /**
   * For a URL served from memory, the URL of the resource it was copied from; otherwise null.
   */
  public static URL unwrapJarUrl(URL url) throws IOException {
    URLConnection con = url.openConnection();
    if (con instanceof BytesUrlConnection) {
      return ((BytesUrlConnection) con).getSourceUrl();
    }
    return null;
  }

}
