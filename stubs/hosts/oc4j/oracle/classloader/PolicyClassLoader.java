/*
 * Stand-in for OC4J's policy class loader (oracle.classloader.PolicyClassLoader), which no
 * registry serves. Only what PolicyClassLoaderCBP patches: a loader over the code sources, its
 * constructor and findClass (inherited here from URLClassLoader).
 */
package oracle.classloader;

import java.net.URL;
import java.net.URLClassLoader;

public class PolicyClassLoader extends URLClassLoader {

  public PolicyClassLoader(URL[] codeSources, ClassLoader parent) {
    super(codeSources, parent);
  }
}
