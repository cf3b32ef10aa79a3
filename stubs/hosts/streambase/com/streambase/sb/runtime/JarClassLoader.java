/*
 * Stand-in for StreamBase's jar class loader (com.streambase.sb.runtime.JarClassLoader), which no
 * registry serves. Only what StreamBaseJarClassLoaderCBP patches: a loader over the application's
 * jars, its constructor and findClass (inherited here from URLClassLoader).
 */
package com.streambase.sb.runtime;

import java.net.URL;
import java.net.URLClassLoader;

public class JarClassLoader extends URLClassLoader {

  public JarClassLoader(URL[] jars, ClassLoader parent) {
    super(jars, parent);
  }
}
