/*
 * Swaps a file in the current directory for the source version. apply moves the old file to
 * backup, then moves or copies the source in with modifiedTime; revert deletes the new file and
 * restores the backup. prepare marks the path both updated and removed, and both notifications
 * report a change.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A change where a file has been replaced.
 */
class ReplaceFileChange extends FileChange {
  private final ChangeTracker synchronizer;

  ReplaceFileChange(ChangeTracker s) {
    super(s);
    this.synchronizer = s;
  }

  public void prepare(String path) {
    synchronizer.markUpdated(path);
    synchronizer.markRemoved(path);
  }

  public void apply(String path) throws IOException {
    File dest = new File(synchronizer.currentDir, path);
    // The old file has to leave first, so the backup exists before dest is replaced; revert
    // depends on that backup.
    FileUtils.moveFile(dest, new File(synchronizer.backupDir, path));
    ChangeTracker.moveOrCopyWithTime(new File(synchronizer.sourceDir, path), dest,
        synchronizer.modifiedTime);
  }

  public void revert(String path) throws IOException {
    File dest = new File(synchronizer.currentDir, path);
    ChangeTracker.deleteFile(dest);
    ChangeTracker.moveOrCopyWithTime(new File(synchronizer.backupDir, path), dest,
        synchronizer.modifiedTime);
  }

  void notifyAdded(String resource) {
    synchronizer.listener.onResourceChange(resource);
  }

  void notifyRemoved(String resource) {
    synchronizer.listener.onResourceChange(resource);
  }

  public String toString() {
    return "ReplaceFile";
  }
}
