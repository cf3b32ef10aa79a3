package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.ReferenceQueue;

/**
  * Interface to handle filesystem changes.
  */
public class FileWatcher {
  // Reference queue shared by all the listener references.
  static final ReferenceQueue referenceQueue = new ReferenceQueue();

  /**
    * Registers the <code>listener</code> to the changes of the <code>file</code>.
    */
  public static WatchHandle watch(File file, FileListener listener) {
    if (!ProductInfo.isJNotifyAvailable()) {
      return null;
    }
    // Registrations whose listeners were garbage collected are released on every call, so native
    // watches do not outlive their listeners.
    expungeStaleReferences();

    // A plain file is watched through its parent directory.
    boolean isDir = file.isDirectory();
    File directory = isDir ? file : file.getAbsoluteFile().getParentFile();

    // A null child name lets every event in the directory through. Otherwise only events naming
    // this file pass.
    String childName = isDir?null:file.getName();
    FilteredListener promise = new FilteredListener(listener, childName);

    WatchHandle ret = FileWatch.watch(directory, promise);
    // The reference learns its handle only after registration. Until then, an expunge finds a null
    // handle and unwatch ignores it.
    promise.getReference().setHandle(ret);

    return ret;
  }

  /**
    * Un-registers the listener with this watch handle.
    */
  public static void unwatch(WatchHandle handle) {
    // Stale references are purged first, even when handle is null.
    expungeStaleReferences();

    if (handle != null) {
      FileWatch.unwatch(handle);
    }
  }

  /**
    * Helper method to forward listener removal on reference expunging.
    */
  static void expungeStaleReferences() {
    ListenerReference reference;
    while ((reference = (ListenerReference) referenceQueue.poll()) != null) {
      FileWatcher.unwatch(reference.getHandle());
    }
  }
}
