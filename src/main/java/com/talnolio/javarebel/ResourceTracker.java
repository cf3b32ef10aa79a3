/*
 * Declares queries over tracked files: test one file, collect a directory's files, list them all.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * Responsible for tracking resources (files).
 * 
 */
public interface ResourceTracker {

  boolean isTracked(File f);

  Set collectFiles(File dir);

  Collection getTrackedFiles();
}
