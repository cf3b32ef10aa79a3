/*
 * Stream handler bound to one BytecodeResource, so every URL created with it opens a connection
 * over that resource's bytes, whatever the URL text says.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

class BytecodeUrlStreamHandler extends URLStreamHandler {
  private final BytecodeResource resource;

  BytecodeUrlStreamHandler(BytecodeResource resource) {
    this.resource = resource;
  }

  protected URLConnection openConnection(URL url) {
    return new BytecodeUrlConnection(resource, url);
  }
}
