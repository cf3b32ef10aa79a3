/*
 * Stand-in for org.jboss.web.AbstractWebDeployer of JBoss 3.2.x, which no registry serves. Only
 * what AbstractWebDeployerCBP patches: getCompileClasspath, which lists the URLs of the given loader
 * and of its parents, each once.
 */
package org.jboss.web;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashSet;
import java.util.Set;

public class AbstractWebDeployer {

  public String[] getCompileClasspath(ClassLoader loader) {
    Set entries = new HashSet();
    for (ClassLoader l = loader; l != null; l = l.getParent()) {
      if (!(l instanceof URLClassLoader)) continue;
      URL[] urls = ((URLClassLoader) l).getURLs();
      for (int i = 0; i < urls.length; i++) entries.add(urls[i].getPath());
    }
    return (String[]) entries.toArray(new String[entries.size()]);
  }
}
