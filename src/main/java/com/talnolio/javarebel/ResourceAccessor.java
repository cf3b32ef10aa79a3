/*
 * Per-path operations that VirtualResource delegates to. Both read methods report a removed
 * resource with ResourceRemovedException.
 */
package com.talnolio.javarebel;

import java.io.InputStream;
import java.net.URL;

public interface ResourceAccessor {

  long getLastModified(String path);

  long getContentLength(String path);

  boolean isDirectory2(String path);

  URL getURL(String path);

  byte[] getBytes(String path) throws ResourceRemovedException;

  InputStream openStream(String path) throws ResourceRemovedException;
}
