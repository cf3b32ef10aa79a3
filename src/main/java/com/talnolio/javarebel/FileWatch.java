/*
 * Keeps one FileWatch per watched path and shares it among all listeners on that path, using a
 * static map guarded by its own lock. The static watch method creates the native watch when the
 * first listener arrives, adds the listener and returns a handle. Unwatching removes that
 * listener, and removing the last one drops the map entry and the native watch. Native callbacks
 * arrive on the FileWatch itself, which passes each event on to every listener in turn.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
  * Handles the filesystem events and the listeners on underlying OS level filesystem directory level.
  */
class FileWatch implements FileListener {
  // Data structure holding the watches.
  // Key: File
  // Value: FileWatch
  private static final Map watchesByFile = Collections.synchronizedMap(new HashMap());

  /**
   * This is the native id returned by JNotifyBridge.addWatch. It is set before the watch is put in
   * the map and is later used for tracing and removal.
   */
  private int watchId;

  // List of listeners on the file watch.
  private final List listeners = new BytecodeProcessorList();

  /**
   * The lookup, the creation and the put all run under the map lock, so concurrent callers for the
   * same File share one native watch. Keys compare by File path, so a relative path and an
   * absolute path for the same directory get two separate watches.
   */
  public static WatchHandle watch(File file, FileListener listener) {
    synchronized (watchesByFile) {
      FileWatch watch = (FileWatch) watchesByFile.get(file);
      if (watch == null) {
        watch = new FileWatch();

        // Event mask passed to JNotify
        final int mask = 15;
        // The FileWatch itself is the native callback target. The false argument asks for no
        // subtree watching.
        int wid = JNotifyBridge.addWatch(file.toString(), mask, false, watch);

        // A negative id means the native call failed. In that case the method caches nothing,
        // drops the listener and returns null, so callers must accept a null handle.
        if (wid < 0) {
          return null;
        }

        watch.watchId = wid;
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace("Add watch for '" + file.toString() + "' " + watch.watchId);
        }

        watchesByFile.put(file, watch);
      }

      // For an existing watch, the listener is just appended, and each call returns a new handle.
      watch.addListener(listener);
      return new WatchHandle(watch, listener);
    }
  }

  public static void unwatch(WatchHandle handle) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Remove watch " + MiscUtil.identityToString(handle));
    }

    // The handle must not be null; FileWatcher.unwatch checks for that before calling here.
    handle.getWatch().removeListener(handle.getListener());
  }

  private void addListener(FileListener listener) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Add listener for " + watchId + " " + MiscUtil.identityToString(listener));
    }
    this.listeners.add(listener);
  }

  private void removeListener(FileListener listener) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Remove listener for " + watchId + " " + MiscUtil.identityToString(listener));
    }

    listeners.remove(listener);
    // When the list becomes empty, the entry is removed by value and the native watch is released.
    // A later watch call on the same path then creates a new native watch.
    synchronized (watchesByFile) {
      if (listeners.isEmpty()) {
        watchesByFile.values().remove(this);
        if (RebelLog.isTraceEnabled()) {
          RebelLog.trace("Remove watch " + watchId);
        }
        JNotifyBridge.removeWatch(watchId);
      }
    }
  }

  public void fileCreated(int watchID, String directory, String fileName) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("File created " + (watchId) + " " + directory + " " + fileName);
    }

    // Each listener runs in its own try block and any Throwable is only logged, so one failing
    // listener cannot stop the others. The id passed on is the native callback's watchID, not the
    // watchId field. The other three callbacks follow the same pattern.
    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      try {
        ((FileListener) it.next()).fileCreated(watchID, directory, fileName);
      } catch (Throwable e) {
        RebelLog.errorEcho(e);
      }
    }
  }

  public void fileDeleted(int watchID, String directory, String fileName) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("File deleted " + (watchId) + " " + directory + " " + fileName);
    }

    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      try {
        ((FileListener) it.next()).fileDeleted(watchID, directory, fileName);
      } catch (Throwable e) {
        RebelLog.errorEcho(e);
      }
    }
  }

  public void fileModified(int watchID, String directory, String fileName) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("File modified " + (watchId) + " " + directory + " " + fileName);
    }

    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      try {
        ((FileListener) it.next()).fileModified(watchID, directory, fileName);
      } catch (Throwable e) {
        RebelLog.errorEcho(e);
      }
    }
  }

  public void fileRenamed(int watchID, String directory, String oldFileName, String newFileName) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("File renamed " + (watchId) + " " + directory + " " + oldFileName + " -> " + newFileName);
    }

    Iterator it = listeners.iterator();
    while (it.hasNext()) {
      try {
        ((FileListener) it.next()).fileRenamed(watchID, directory, oldFileName, newFileName);
      } catch (Throwable e) {
        RebelLog.errorEcho(e);
      }
    }
  }
}
