/*
 * Removes a file from the current directory by moving it into the backup directory, so revert can
 * move or copy it back with the tracker's modifiedTime. prepare records the path via markRemoved.
 * Notifications are inverted: applying publishes a removal, and withdrawing it publishes an add.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A change where a file has been deleted.
 */
class DeleteFileChange extends FileChange {
  private final ChangeTracker synchronizer;

  DeleteFileChange(ChangeTracker s) {
    super(s);
    this.synchronizer = s;
  }

  public void prepare(String path) {
    synchronizer.markRemoved(path);
  }

  public void apply(String path) throws IOException {
    FileUtils.moveFile(new File(synchronizer.currentDir, path),
        new File(synchronizer.backupDir, path));
  }

  public void revert(String path) throws IOException {
    ChangeTracker.moveOrCopyWithTime(new File(synchronizer.backupDir, path), new File(
        synchronizer.currentDir, path), synchronizer.modifiedTime);
  }

  void notifyAdded(String resource) {
    synchronizer.listener.onResourceRemove(resource);
  }

  void notifyRemoved(String resource) {
    synchronizer.listener.onResourceAdd(resource);
  }

  public String toString() {
    return "DeleteFile";
  }
}
