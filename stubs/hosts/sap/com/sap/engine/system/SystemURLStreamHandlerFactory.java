/*
 * Stand-in for NetWeaver's com.sap.engine.system.SystemURLStreamHandlerFactory, which no registry
 * serves. Like the real one it gives its own handler for every protocol.
 */
package com.sap.engine.system;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class SystemURLStreamHandlerFactory implements URLStreamHandlerFactory {

  public URLStreamHandler createURLStreamHandler(String protocol) {
    return new URLStreamHandler() {
      protected URLConnection openConnection(URL u) {
        throw new UnsupportedOperationException(u.toString());
      }
    };
  }
}
