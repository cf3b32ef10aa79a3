package com.talnolio.javarebel;

/** {@link java.io.File} listener that provides <code>java.io</code> native methods independent interface.*/
public interface FileListener {

  /** <code>watchID</code> is the identifier of the watch that generated the event.
    * <code>directory</code> is the directory in which the file or subdirectory is located.
    * <code>fileName</code> is the name of created file or subdirectory.*/
  public void fileCreated(int watchID, String directory, String fileName);

  /** @see #fileCreated(int, String, String)
    * <code>fileName</code> is the name of deleted file or subdirectory.*/
  public void fileDeleted(int watchID, String directory, String fileName);

  /** @see #fileCreated(int, String, String)
    * <code>fileName</code> is the name of modified file or subdirectory.*/
  public void fileModified(int watchID, String directory, String fileName);

  /** @see #fileCreated(int, String, String)
    * <code>oldFileName</code>/<code>newFileName</code> is the old/new name of renamed file or subdirectory.*/
  public void fileRenamed(int watchID, String directory, String oldFileName, String newFileName);

}
