/*
 * Removes a directory under the current directory on apply and recreates it on revert; it keeps
 * the base class's empty prepare and notification hooks, so it reports nothing to the listener.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A change where a directory has been deleted.
 */
class DeleteDirChange extends FileChange {
  private final ChangeTracker synchronizer;

  DeleteDirChange(ChangeTracker s) {
    super(s);
    this.synchronizer = s;
  }

  public void apply(String path) throws IOException {
    ChangeTracker.deleteFile(new File(synchronizer.currentDir, path));
  }

  public void revert(String path) throws IOException {
    ChangeTracker.makeDirectory(new File(synchronizer.currentDir, path));
  }

  public String toString() {
    return "DeleteDir";
  }
}
