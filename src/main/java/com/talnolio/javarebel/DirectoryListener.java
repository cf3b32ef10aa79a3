package com.talnolio.javarebel;

/**
 * DirSource calls this before listings, lookups and file access.
 */
public interface DirectoryListener {

  /** Called before the directory is accessed. */
  void beforeAccess();
}
