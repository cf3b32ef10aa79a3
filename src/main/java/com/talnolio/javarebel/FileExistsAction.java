/*
 * Wraps File.exists so FileUtils.exists can run it through AccessController with a caller-supplied
 * context.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class FileExistsAction implements PrivilegedAction {

  private final File file;

  FileExistsAction(File file) {
    this.file = file;
  }

  public Object run() {
    return file.exists();
  }

}
