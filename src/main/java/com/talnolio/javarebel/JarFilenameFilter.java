/*
 * Backs the shared FileUtils.jarFilter; the directory is ignored and matching ignores letter case.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts only JAR file names.
 */
final class JarFilenameFilter implements FilenameFilter {

  public boolean accept(File dir, String name) {
    return name.toLowerCase().endsWith(".jar");
  }
}
