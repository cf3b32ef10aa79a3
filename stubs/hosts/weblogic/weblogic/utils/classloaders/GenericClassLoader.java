/*
 * Stand-in for WebLogic's weblogic.utils.classloaders.GenericClassLoader, which no registry
 * serves. Only what GenericClassLoaderCBP patches: a loader over the application's class path, its
 * constructor and findClass (inherited here from URLClassLoader).
 */
package weblogic.utils.classloaders;

import java.net.URL;
import java.net.URLClassLoader;

public class GenericClassLoader extends URLClassLoader {

  public GenericClassLoader(URL[] classPath, ClassLoader parent) {
    super(classPath, parent);
  }
}
