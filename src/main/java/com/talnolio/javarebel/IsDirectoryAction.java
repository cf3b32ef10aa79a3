/*
 * Privileged wrapper for FileUtils.isDirectory; run returns an autoboxed Boolean that the caller
 * casts back.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class IsDirectoryAction implements PrivilegedAction {

  private final File file;

  IsDirectoryAction(File file) {
    this.file = file;
  }

  public Object run() {
    return file.isDirectory();
  }

}
