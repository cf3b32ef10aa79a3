/*
 * Indexes slash-separated resource paths by their parent directory. It keeps a flat,
 * insertion-ordered set of every path and a map from each directory to its direct children. The
 * root "" is always in the flat set but is never registered as anyone's child.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Reusable index for resources.
 */
public class PathTree2 implements PathIndex {
  
  private final Set paths = new LinkedHashSet();
  private final Map pathsByDir = new HashMap();
  
  /**
   * Empty constructor.
   */
  public PathTree2() {
    this(null);
  }
  
  /**
   *
   * @param paths initial paths
   */
  public PathTree2(Set paths) {
    if(paths!=null){
      for(Iterator it = paths.iterator(); it.hasNext();){
        addPath((String)it.next());
      }
    }
    this.paths.add("");
  }

  /**
   * @return live and unmodifiable collection
   */
  public Set getAllPaths() {
    return Collections.unmodifiableSet(paths);
  }

  /**
   * @return live and unmodifiable collection
   */
  public Set getPathsIn(String dirPath) {
    if (dirPath != null) {
      int length = dirPath.length();
      if (!"".equals(dirPath)) {
        // A trailing slash is dropped, so "a/" and "a" find the same children. A null or unknown
        // directory yields the empty set.
        boolean trailingSlash = dirPath.charAt(length-1) == '/';
        if (trailingSlash) {
          dirPath = dirPath.substring(0, length-1);
        }
      }
    }

    Set children = (Set)pathsByDir.get(dirPath);
    if (children==null) return Collections.EMPTY_SET;
    return Collections.unmodifiableSet(children);
  }
  
  public void addPath(String path) {
    // ignore root
    if ("".equals(path)) return;

    // The search starts before a trailing slash so it finds the parent of a directory entry.
    // "a/b/c.txt" goes under "a/b", "a/b/" under "a", and "x", which has no slash, under the root
    // "".
    int idx = path.lastIndexOf("/", path.endsWith("/")? path.length()-2 : path.length());
    if (idx==-1) {
      addToDir("", path);
    } else {
      addToDir(path.substring(0, idx), path);
    }
  }

  private void addToDir(String dir, String path) {
    this.paths.add(path);
    Set children = (Set)pathsByDir.get(dir);
    if (children==null) {
      children = new LinkedHashSet();
      pathsByDir.put(dir, children);
    }
    children.add(path);
  }

}
