/*
 * Stand-in for WebSphere's application class loader (com.ibm.ws.classloader.CompoundClassLoader),
 * which no registry serves. Only the members CompoundClassLoaderCBP patches: a URL class loader
 * with a negative-lookup cache, a class path string and dispose().
 */
package com.ibm.ws.classloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

public class CompoundClassLoader extends URLClassLoader {

  private Set badResources = new HashSet();

  public CompoundClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  protected Class findClass(String name, boolean resolve) throws ClassNotFoundException {
    Class c = localFindClass(name);
    if (c == null) throw new ClassNotFoundException(name);
    if (resolve) resolveClass(c);
    return c;
  }

  protected Class localFindClass(String name) {
    try {
      return super.findClass(name);
    } catch (ClassNotFoundException e) {
      return null;
    }
  }

  public URL findResource(String name) {
    if (badResources.contains(name)) return null;
    URL url = super.findResource(name);
    if (url == null) badResources.add(name);
    return url;
  }

  public Enumeration findResources(String name) throws IOException {
    return super.findResources(name);
  }

  protected InputStream localGetResourceAsStream(String name) throws IOException {
    URL url = findResource(name);
    return url == null ? null : url.openStream();
  }

  public String getClassPath() {
    StringBuilder sb = new StringBuilder();
    URL[] urls = getURLs();
    for (int i = 0; i < urls.length; i++) {
      if (i > 0) sb.append(java.io.File.pathSeparator);
      sb.append(urls[i].getPath());
    }
    return sb.toString();
  }

  public void dispose() {
    badResources = Collections.EMPTY_SET;
  }
}
