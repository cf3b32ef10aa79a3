/*
 * Creates a directory under the current directory on apply and deletes it on revert, the mirror of
 * DeleteDirChange; it uses no prepare step and sends no listener events.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A change where a directory has been added.
 */
class MakeDirChange extends FileChange {
  private final ChangeTracker synchronizer;

  MakeDirChange(ChangeTracker s) {
    super(s);
    this.synchronizer = s;
  }

  public void apply(String path) throws IOException {
    ChangeTracker.makeDirectory(new File(synchronizer.currentDir, path));
  }

  public void revert(String path) throws IOException {
    ChangeTracker.deleteFile(new File(synchronizer.currentDir, path));
  }

  public String toString() {
    return "MakeDir";
  }
}
