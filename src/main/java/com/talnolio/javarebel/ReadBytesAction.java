/*
 * Runs StreamUtils.readFileBytes for FileUtils.readBytes, yielding the file's bytes, or null for a
 * directory.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

final class ReadBytesAction implements PrivilegedAction {

  private final File file;

  ReadBytesAction(File file) {
    this.file = file;
  }

  public Object run() {
    return StreamUtils.readFileBytes(file);
  }

}
