package com.talnolio.javarebel;

import java.io.IOException;
import java.net.URL;
import java.security.PrivilegedExceptionAction;

/**
 * Opens a URL's stream in a privileged block; the caller must close it.
 */
final class OpenUrlStreamAction implements PrivilegedExceptionAction {
  private final URL url;

  OpenUrlStreamAction(URL url) {
    this.url = url;
  }

  public Object run() throws IOException {
    return url.openStream();
  }
}
