/*
 * Installs a file that is new in the source directory into the current directory by moving or
 * copying it, and reverts by deleting that copy; prepare first records the path through the
 * tracker's markUpdated.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A change where a file has been added.
 */
class AddFileChange extends FileChange {
  private final ChangeTracker synchronizer;

  AddFileChange(ChangeTracker s) {
    super(s);
    this.synchronizer = s;
  }

  public void prepare(String path) {
    synchronizer.markUpdated(path);
  }

  public void apply(String path) throws IOException {
    ChangeTracker.moveOrCopy(new File(synchronizer.sourceDir, path),
        new File(synchronizer.currentDir, path));
  }

  public void revert(String path) throws IOException {
    ChangeTracker.deleteFile(new File(synchronizer.currentDir, path));
  }

  void notifyAdded(String resource) {
    synchronizer.listener.onResourceAdd(resource);
  }

  void notifyRemoved(String resource) {
    // Fires the opposite event to notifyAdded, so an add that was published is withdrawn as a
    // removal.
    synchronizer.listener.onResourceRemove(resource);
  }

  public String toString() {
    return "AddFile";
  }
}
