/*
 * Stand-in for WebLogic's weblogic.utils.classloaders.ChangeAwareClassLoader, which no registry
 * serves. Only what ChangeAwareClassLoaderCBP patches: the staleness check upToDate(), the
 * child-first flag and the class path string.
 */
package weblogic.utils.classloaders;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

public class ChangeAwareClassLoader extends URLClassLoader {

  protected boolean childFirst;
  private final long created = System.currentTimeMillis();

  public ChangeAwareClassLoader(URL[] urls, ClassLoader parent, boolean childFirst) {
    super(urls, parent);
    this.childFirst = childFirst;
  }

  /** False once a file of the class path changed after the loader was made. */
  public boolean upToDate() {
    URL[] urls = getURLs();
    for (int i = 0; i < urls.length; i++) {
      if (new File(urls[i].getPath()).lastModified() > created) return false;
    }
    return true;
  }

  public String getClassPath() {
    StringBuilder sb = new StringBuilder();
    URL[] urls = getURLs();
    for (int i = 0; i < urls.length; i++) {
      if (i > 0) sb.append(File.pathSeparator);
      sb.append(urls[i].getPath());
    }
    return sb.toString();
  }
}
