/*
 * Sets a file's modified time to the tracker's modifiedTime. Beforehand, prepare saves the file's
 * current time in modifiedTimes under its path, so that revert can put it back. Both notifications
 * report a change.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

/**
 * A change where a file's modified time has changed.
 */
class TouchFileChange extends FileChange {
  private final ChangeTracker synchronizer;

  TouchFileChange(ChangeTracker s) {
    super(s);
    this.synchronizer = s;
  }

  void prepare(String path) {
    // lastModified returns 0 for a missing file, so revert would then set the time to 0.
    long curTime = new File(synchronizer.currentDir, path).lastModified();
    synchronizer.modifiedTimes.put(path, new Long(curTime));
  }

  public void apply(String path) throws IOException {
    ChangeTracker.setModifiedTime(new File(synchronizer.currentDir, path), synchronizer.modifiedTime);
  }

  public void revert(String path) throws IOException {
    // Requires prepare to have run for this path; otherwise get returns null and unboxing throws
    // NullPointerException.
    long oldTime = ((Long) synchronizer.modifiedTimes.get(path)).longValue();
    ChangeTracker.setModifiedTime(new File(synchronizer.currentDir, path), oldTime);
  }

  void notifyAdded(String resource) {
    synchronizer.listener.onResourceChange(resource);
  }

  void notifyRemoved(String resource) {
    synchronizer.listener.onResourceChange(resource);
  }

  public String toString() {
    return "TouchFile";
  }
}
