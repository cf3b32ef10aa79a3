/*
 * Stand-in for IntelliJ IDEA's com.intellij.util.lang.UrlClassLoader, which Maven Central does not
 * serve. Only what IntelliJClassLoaderClassBytecodeProcessor patches: a URL loader whose class
 * lookup goes through _findClass.
 */
package com.intellij.util.lang;

import java.net.URL;
import java.net.URLClassLoader;

public class UrlClassLoader extends URLClassLoader {

  public UrlClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    Class c = _findClass(name);
    if (c == null) throw new ClassNotFoundException(name);
    return c;
  }

  public Class _findClass(String name) {
    try {
      return super.findClass(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }
}
