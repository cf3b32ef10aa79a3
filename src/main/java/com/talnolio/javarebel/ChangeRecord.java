/*
 * Pairs one FileChange with a path and tracks what actually happened to it: revert skips unapplied
 * changes, and publishRemoved fires only after publishAdded did.
 */
package com.talnolio.javarebel;

import java.io.IOException;

/**
 * A record for a change.
 */
class ChangeRecord {

  private final FileChange change;
  final String path;
  private boolean applied = false;
  private boolean notified = false;

  public ChangeRecord(FileChange change, String path) {
    this.change = change;
    this.path = path;
  }

  public void apply() throws IOException {
    change.apply(path);
    // Set only after apply returns, so a change that threw is not reverted.
    applied = true;
  }

  public void revert() throws IOException {
    if (applied) {
      change.revert(path);
    }
  }

  public void publishAdded() {
    if (applied) {
      change.notifyAdded(path);
      notified = true;
    }
  }

  public void publishRemoved() {
    if (notified) {
      change.notifyRemoved(path);
    }
  }

}
