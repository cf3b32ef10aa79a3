package org.zeroturnaround.javarebel.integration.tcat;

import java.net.URL;
import java.net.URLClassLoader;

import org.zeroturnaround.javarebel.ClassLoaderFilter;

import com.talnolio.javarebel.TcatDetector;

/**
 * When Tcat is detected, excludes the class loader of the Tcat agent web application (the one
 * whose class path lies under webapps/agent/WEB-INF), so the agent leaves it alone.
 */
public class TcatClassLoaderFilter implements ClassLoaderFilter {

  private final boolean tcat = TcatDetector.isTcatDetected();

  public boolean matches(ClassLoader classLoader) {
    if (!tcat || !(classLoader instanceof URLClassLoader)) return false;
    URL[] urls = ((URLClassLoader) classLoader).getURLs();
    for (int i = 0; i < urls.length; i++) {
      if (urls[i] != null && urls[i].getPath().indexOf("/webapps/agent/WEB-INF/") != -1) return true;
    }
    return false;
  }
}
