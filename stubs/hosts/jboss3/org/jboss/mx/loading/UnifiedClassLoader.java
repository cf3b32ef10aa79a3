/*
 * Stand-in for org.jboss.mx.loading.UnifiedClassLoader of JBoss 3.x, which no registry serves (the
 * served 4.x one has another superclass). Only what UnifiedClassLoaderCBP patches: a URL loader that
 * remembers the names it failed to find, classes in classBlacklist and resources in a set that
 * getResourceLocally adds to, and does not look those names up again.
 */
package org.jboss.mx.loading;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UnifiedClassLoader extends URLClassLoader {

  protected Set classBlacklist = Collections.synchronizedSet(new HashSet());
  private final Set resourceBlacklist = Collections.synchronizedSet(new HashSet());

  public UnifiedClassLoader(URL url, ClassLoader parent) {
    super(new URL[] {url}, parent);
  }

  public Class loadClassLocally(String name) throws ClassNotFoundException {
    if (classBlacklist.contains(name)) throw new ClassNotFoundException(name);
    try {
      return findClass(name);
    } catch (ClassNotFoundException e) {
      classBlacklist.add(name);
      throw e;
    }
  }

  public URL getResourceLocally(String name) {
    if (resourceBlacklist.contains(name)) return null;
    URL url = findResource(name);
    if (url == null) resourceBlacklist.add(name);
    return url;
  }
}
