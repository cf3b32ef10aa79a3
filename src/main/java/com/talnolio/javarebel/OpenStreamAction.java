/*
 * Runs StreamUtils.openFileStream for FileUtils.openStream, yielding a buffered stream, or null
 * for a directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class OpenStreamAction implements PrivilegedAction {

  private final File file;

  OpenStreamAction(File file) {
    this.file = file;
  }

  public Object run() {
    return StreamUtils.openFileStream(file);
  }

}
