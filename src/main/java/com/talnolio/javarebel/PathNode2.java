/*
 * A lazily built tree over a servlet context's resources. Each node holds the ResourceEntry for
 * one path and loads its child map on first use, by asking the owner's context for the resource
 * paths under it. Lookups split a path on '/' and walk down, loading each level along the way.
 * Intermediate elements must be directories, and unless the caller allows otherwise, a trailing
 * slash must match the final entry's directory flag. Child maps are set and read under the node's
 * lock and are not refreshed once loaded.
 */
package com.talnolio.javarebel;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelServletContext;

class PathNode2 {
  
  private final ServletContextResources owner;
  
  protected final ResourceEntry entry;
  /**
   * Null until loadChildren runs for a directory node. An empty result is stored as the shared
   * empty map.
   */
  private Map children;

  public PathNode2(ServletContextResources anOwner, ResourceEntry aEntry) {
    owner = anOwner;
    entry = aEntry;
  }

  public ResourceEntry getEntry(String path) {
    PathNode2 node = findNode(path, false);
    return node == null ? null : node.entry;
  }

  private PathNode2 findNode(String path, boolean mayOnlyEndInDir) {
    if (path == null) {
      return null;
    } else if ("".equals(path)) {
      return this;
    } else {
      boolean endsInSlash = StringUtil.endsWith(path, "/");
      PathNode2 node = findNode(StringUtil.split(path, '/'), endsInSlash);
      // With mayOnlyEndInDir false, "a/b/" matches only a directory and "a/b" only a file.
      // listChildren passes true and accepts either.
      return node == null || !(mayOnlyEndInDir || endsInSlash == node.entry.directory) ? null : node;
    }
  }

  private PathNode2 findNode(String[] path, boolean mayOnlyEndInDir) {
    return findNodeAt(path, 0, mayOnlyEndInDir);
  }

  private PathNode2 findNodeAt(String[] path, int at, boolean mayOnlyEndInDir) {
    if (at == path.length) {
      return this;
    } else {
      ensureLoaded(path, at);
      PathNode2 child = (PathNode2) getChildren().get(path[at]);
      // every element but the last one must be a directory
      return child == null || !(at >= path.length - 1 || child.entry.directory) ? null : child.findNodeAt(path, at + 1, mayOnlyEndInDir);
    }
  }

  public Set listChildren(String dir) {
    if (dir == null) {
      return Collections.EMPTY_SET;
    }
    String cleanDir = StringUtil.trimSlashes(dir, "/");
    PathNode2 node = findNode(cleanDir, true);
    if (node != null && node.entry.directory) {
      node.loadChildren(cleanDir);
      Set result = new LinkedHashSet();
      // Children are reported with their full relative path, and directories keep a trailing
      // slash, so listing "a" yields entries like "a/x.jsp" and "a/sub/".
      String prefix = cleanDir != null && !"".equals(cleanDir) ? cleanDir + '/' : "";
      for (Iterator i = node.getChildren().entrySet().iterator(); i.hasNext();) {
        Map.Entry entry = (Map.Entry) i.next();
        String name = (String) entry.getKey();
        PathNode2 child = (PathNode2) entry.getValue();
        if (child.entry.directory) {
          name = name + '/';
        }
        result.add(prefix + name);
      }
      return result;
    } else {
      return Collections.EMPTY_SET;
    }
  }

  /**
   * Depth-first walk in which each listed path is queued and listed in turn. Listing a file path
   * returns the empty set, so only directories expand.
   */
  public Set getAllPaths() {
    String dummyElem = "";
    LinkedList queue = new LinkedList();
    queue.add(dummyElem);
    Set result = new LinkedHashSet();
    result.add("");
    while (!queue.isEmpty()) {
      String dir = (String) queue.removeLast();
      Set kids = listChildren(dir);
      queue.addAll(kids);
      result.addAll(kids);
    }
    return result;
  }

  private void ensureLoaded(String[] parent, int nameCount) {
    // Joins the first nameCount elements. At depth 2 of ["a","b","c"], the parent is "a/b", the
    // path whose children this node holds.
    loadChildren(StringUtil.join(parent, '/', 0, nameCount));
  }

  private synchronized void loadChildren(String parent) {
    if (entry.directory && children == null) {
      children = fetchChildren(owner.getContext(), parent);
    }
  }

  private synchronized Map getChildren() {
    return children;
  }

  /**
   * Asks the context for the paths under "/"+parent. Each child is keyed by its name relative to
   * parent, without the trailing slash. Children whose entry fails to load are left out.
   */
  private Map fetchChildren(RebelServletContext context, String parent) {
    parent = "/" + parent;
    RebelState.enterResource();
    try {
      Map result = new LinkedHashMap();
      Set kids = context.getResourcePaths(parent);
      if (kids != null) {
        for (Iterator j = kids.iterator(); j.hasNext();) {
          String child = (String) j.next();
          boolean c_dir = child.endsWith("/");
          ResourceEntry e = owner.loadEntry(child, c_dir);
          if (e != null) {
            String rname = StringUtil.relativeTo(child, parent);
            result.put(StringUtil.removeSuffix(rname, "/"), new PathNode2(owner, e));
          }
        }
      }
      return result.isEmpty() ? Collections.EMPTY_MAP : result;
    } finally {
      RebelState.exitResource();
    }
  }
}
