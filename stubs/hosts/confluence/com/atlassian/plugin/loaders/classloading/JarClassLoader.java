/*
 * Stand-in for the Atlassian plugin framework's JarClassLoader
 * (com.atlassian.plugin.loaders.classloading.JarClassLoader), which Maven Central does not serve.
 * Only what JarClassLoaderCBP patches: a loader over one plugin jar that declares findClass.
 */
package com.atlassian.plugin.loaders.classloading;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class JarClassLoader extends URLClassLoader {

  public JarClassLoader(File jar, ClassLoader parent) throws MalformedURLException {
    super(new URL[] {jar.toURI().toURL()}, parent);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    return super.findClass(name);
  }
}
