/*
 * Holds a listener weakly, so it is put on FileWatcher's queue once collected, and keeps the
 * handle used to unwatch it then.
 */
package com.talnolio.javarebel;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

class ListenerReference extends WeakReference {
  private WatchHandle currentHandle;

  public ListenerReference(FileListener referent, ReferenceQueue q) {
    super(referent, q);
  }

  public FileListener getListener() {
    // Stale references are expunged before get, so watches whose listeners were collected are
    // removed on each event delivery.
    FileWatcher.expungeStaleReferences();

    return (FileListener) get();
  }

  public void setHandle(WatchHandle handle) {
    // The handle is set only after FileWatch.watch returns, and it is null if that watch failed.
    this.currentHandle = handle;
  }

  public WatchHandle getHandle() {
    return this.currentHandle;
  }
}
