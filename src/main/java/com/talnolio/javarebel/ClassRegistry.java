/*
 * Files each ReloadableClass under the file path of its resource URL. For each path a
 * ResourceTracker reports that names an existing regular file, it calls enableReloadChecks on
 * every context filed there. The map is guarded by its own monitor, and a path whose set is found
 * empty on lookup is dropped from it.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Keeps the reloadable class contexts registered under the file path of their original resource.
 */
public class ClassRegistry {

  /**
   * Maps a path string to a set of contexts; every read and write synchronizes on this map.
   */
  private static Map contextsByPath = new HashMap();

  public static void registerResourceContext(ReloadableClass context) {
    URL url = context.getResource().toURL();
    // Contexts whose resource has no URL are never registered.
    if (url == null) return;
    File file = ResourceUtils.getFile(url);
    // Keys are plain strings, so a tracked path matches only if it equals this File.toString()
    // exactly.
    registerContextForPath(file.toString(), context);
  }

  /**
   * Enables reload checks for the contexts registered under the tracked files.
   * 
   * @param tracker resource tracker which contains the file paths.
   */
  public static void enableReloadChecks(ResourceTracker tracker) {
    for (Iterator it = tracker.getTrackedFiles().iterator(); it.hasNext();) {
      String path = (String) it.next();
      enableReloadChecksForPath(path);
    }
  }

  private static void enableReloadChecksForPath(String path) {
    File f = new File(path);

    if (f.exists() && !f.isDirectory()) {
      Collection c = getContextsForPath(path);
      if (c == null) return;
      synchronized (c) {
        for (Iterator it = c.iterator(); it.hasNext();) {
          ReloadableClass rebel = (ReloadableClass) it.next();
          rebel.enableReloadChecks();
        }
      }
    }
  }

  private static void registerContextForPath(String path, ReloadableClass context) {
    synchronized (contextsByPath) {
      Collection contexts = (Collection) contextsByPath.get(path);
      if (contexts == null) {
        contexts = WeakUtil.createWeakHashSet();
        contextsByPath.put(path, contexts);
      }
      contexts.add(context);
    }
  }

  private static Collection getContextsForPath(String path) {
    synchronized (contextsByPath) {
      Collection coll = (Collection) contextsByPath.get(path);
      // An empty set is removed from the map but still returned, so the caller loops over nothing;
      // null means the path was never registered.
      if (coll != null && coll.isEmpty()) {
        contextsByPath.remove(path);
      }

      return coll;
    }
  }
}
