/*
 * Stand-in for Equinox 3.0.x's BundleFile, which no registry serves: the directory of one
 * classpath entry of the DefaultClassLoader stand-in, holding only getEntry.
 */
package org.eclipse.osgi.framework.adaptor.core;

import java.io.File;

public class BundleFile {

  private final File root;

  public BundleFile(File root) {
    this.root = root;
  }

  public BundleEntry getEntry(String path) {
    File file = new File(root, path);
    return file.isFile() ? new BundleEntry(file) : null;
  }
}
