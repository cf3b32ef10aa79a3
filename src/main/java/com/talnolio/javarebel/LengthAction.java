/*
 * Privileged wrapper for FileUtils.length; the size in bytes is boxed as a Long for the caller.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class LengthAction implements PrivilegedAction {

  private final File file;

  LengthAction(File file) {
    this.file = file;
  }

  public Object run() {
    return new Long(file.length());
  }

}
