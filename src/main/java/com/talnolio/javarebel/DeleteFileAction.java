package com.talnolio.javarebel;

import java.io.File;
import java.security.PrivilegedAction;

/**
 * Privileged action to delete a file from file system.
 */
final class DeleteFileAction implements PrivilegedAction {

  private final File file;

  DeleteFileAction(File f) {
    file = f;
  }

  /**
   * False when deletion fails, for example for a non-empty directory.
   */
  public Object run() {
    return new Boolean(file.delete());
  }

}
