/*
 * Stands between FileWatch and the caller's listener. It holds that listener only weakly and, when
 * a child name is set, passes on only the directory events about that child. Because the reference
 * is weak, the caller must keep its own strong reference to the listener, or events stop once the
 * listener is garbage collected.
 */
package com.talnolio.javarebel;

class FilteredListener implements FileListener {
  private final ListenerReference reference;
  private final String fileName; // Can be null

  public FilteredListener(FileListener listener, String fileName) {
    // The reference is registered on FileWatcher's shared queue, so when the listener is collected
    // its watch can be removed.
    this.reference = new ListenerReference(listener, FileWatcher.referenceQueue);
    this.fileName = fileName;
  }

  public ListenerReference getReference() {
    return reference;
  }

  public void fileCreated(int wd, String rootPath, String fileName) {
    // For example, watching /a/b.txt sets fileName to "b.txt": an event for "c.txt" in /a is
    // dropped, while any name passes when fileName is null.
    if (this.fileName == null || this.fileName.equals(fileName)) {
      FileListener listener = resolveListener();
      // A null listener means it has been collected, and the event is silently discarded.
      if (listener != null) {
        listener.fileCreated(wd, rootPath, fileName);
      }
    }
  }

  public void fileDeleted(int wd, String rootPath, String fileName) {
    if (this.fileName == null || this.fileName.equals(fileName)) {
      FileListener listener = resolveListener();
      if (listener != null) {
        listener.fileDeleted(wd, rootPath, fileName);
      }
    }
  }

  public void fileModified(int wd, String rootPath, String fileName) {
    if (this.fileName == null || this.fileName.equals(fileName)) {
      FileListener listener = resolveListener();
      if (listener != null) {
        listener.fileModified(wd, rootPath, fileName);
      }
    }
  }

  public void fileRenamed(int wd, String rootPath, String oldName, String newName) {
    // A rename matches on either name, so the watched file is reported both when it is renamed
    // away and when something is renamed to it.
    if (this.fileName == null || this.fileName.equals(oldName) || this.fileName.equals(newName)) {
      FileListener listener = resolveListener();
      if (listener != null) {
        listener.fileRenamed(wd, rootPath, oldName, newName);
      }
    }
  }

  /**
    *
    * @return null if the listener has been expunged.
    */
  private FileListener resolveListener() {
    // getListener first expunges stale references, so each delivered event also cleans up watches
    // whose listeners were collected.
    return reference.getListener();
  }
}
