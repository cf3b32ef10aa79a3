package com.talnolio.javarebel;

import java.util.Set;

/**
 * Read-only listing of resource paths, grouped by parent directory.
 */
public interface PathIndex {
  /**
   * Lists all paths known to this index.
   * @return set of paths
   */
  public Set getAllPaths();

  /**
   * Lists all paths directly in the given directory.
   * @param resource parent directory path
   * @return set of paths
   */
  public Set getPathsIn(String resource);

}
