package com.talnolio.javarebel;

import java.io.IOException;
import java.util.ArrayList;

/**
 * An abstract file change.
 */
abstract class FileChange {

  private final ChangeTracker synchronizer;

  public FileChange(ChangeTracker s) {
    this.synchronizer = s;

    // Each new change registers itself in the tracker's changes map with an empty list. Without an
    // equals override, every instance gets its own entry.
    s.changes.put(this, new ArrayList());
  }

  // called to register expected outcome of applying this change
  void prepare(String path) {
    // default implementation does nothing
  }

  // apply the changes to the file
  abstract void apply(String path) throws IOException;

  // revert the changes done to the file
  abstract void revert(String path) throws IOException;

  // published only if change was applied
  void notifyAdded(String resource) {
    // default implementation does nothing
  }

  // published only if notifyAdded was published for the same path
  void notifyRemoved(String resource) {
    // default implementation does nothing
  }
}
