/*
 * Describes a source location, a directory or a jar file, with optional path patterns and the set
 * of all its paths.
 */
package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.Set;

public interface RebelSource {

  public boolean isDir();
  public boolean isJar();
  
  public File getFile();
  public File getDir();

  public boolean hasPatterns();
  public Set getAllPaths();

}
