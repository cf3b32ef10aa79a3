/*
 * Implements each FileListener callback as an empty method, so a subclass overrides only the
 * events it needs and ignores the rest.
 */
package com.talnolio.javarebel;

/**
  * A convenience class to simplify implementing {@link FileListener}.
  */
public class FileListenerAdapter implements FileListener {
  public void fileCreated(int watchID, String directory, String fileName) {
  }

  public void fileDeleted(int watchID, String directory, String fileName) {
  }

  public void fileModified(int watchID, String directory, String fileName) {
  }

  public void fileRenamed(int watchID, String directory, String oldFileName, String newFileName) {
  }
}
