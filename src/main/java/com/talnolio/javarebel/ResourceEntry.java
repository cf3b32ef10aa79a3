/*
 * Immutable record of one servlet resource's URL, real path, last-modified time, length and
 * directory flag, taken when PathNode2 loads it.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.net.URL;

class ResourceEntry implements Serializable {
  /**
   * Null when the context has no resource at the path, and time and length are then zero.
   */
  final URL url;
  final String realPath;
  final long lastModified;
  /**
   * Read from URLConnection.getContentLength, so it is -1 when the length is unknown.
   */
  final int contentLength;
  final boolean directory;
  
  public ResourceEntry(URL aURL, String aRealPath, long aLastModified, int aContentLength, boolean isDirectory) {
    super();
    url = aURL;
    realPath = aRealPath;
    lastModified = aLastModified;
    contentLength = aContentLength;
    directory = isDirectory;
  }
  
  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("Entry [");
    sb.append("URL=").append(url).append(",");
    sb.append("realPath=").append(realPath).append(",");
    sb.append("lastModified=").append(lastModified).append(",");
    sb.append("contentLength=").append(contentLength).append(",");
    sb.append("isDirectory=").append(directory);
    sb.append("]");
    return sb.toString();
  }
}
