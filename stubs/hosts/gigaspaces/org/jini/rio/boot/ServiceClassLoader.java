/*
 * Stand-in for the Rio service class loader of GigaSpaces (org.jini.rio.boot.ServiceClassLoader),
 * which no registry serves. Only what ServiceClassLoaderCBP patches: a loader over the service's
 * jars, its constructor and findClass (inherited here from URLClassLoader).
 */
package org.jini.rio.boot;

import java.net.URL;
import java.net.URLClassLoader;

public class ServiceClassLoader extends URLClassLoader {

  public ServiceClassLoader(URL[] searchPath, ClassLoader parent) {
    super(searchPath, parent);
  }
}
