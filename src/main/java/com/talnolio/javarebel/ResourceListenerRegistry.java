/*
 * Keeps one servlet context's resource listeners: global ones, and ones keyed by normalized path.
 * Each add, change or remove event goes first to the global listeners and then to those of the
 * event's path. Every call is wrapped so that a throwing listener is logged and the rest still
 * run.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

class ResourceListenerRegistry implements ResourceEventListener {

  /**
   * Is "jar:" plus the URL of the context's real root. It stays null when getRealPath returns null
   * or building the URL throws, and then no prefix is stripped.
   */
  private final String pathPrefix;
  private final List globalListeners = new BytecodeProcessorList();
  /**
   * Maps each normalized path to its listener list. All access synchronizes on this map.
   */
  private final Map resourceListeners = new HashMap();

  public ResourceListenerRegistry(RebelServletContext ctx) {
    String pp = null;
    try {
      String localFileUrl = ctx.getRealPath("/");
      if (localFileUrl != null) {
        pp = "jar:" + new File(localFileUrl).toURI().toURL();
      }
    } catch (Throwable e) {
      RebelLog.error(e);
    }
    pathPrefix = pp;
    RebelLog.log("Servlet context " + MiscUtil.identityToString(ctx) + " jar file prefix: " + pp);
  }

  /**
   * Returns the stored list itself, or null if nothing was registered for the path.
   */
  private List findListeners(String path) {
    String normalized = normalizePath(path);
    synchronized (resourceListeners) {
      return (List) resourceListeners.get(normalized);
    }
  }

  /**
   * The lookup and the insert happen under one lock, so two threads adding for the same path share
   * one list.
   */
  private List getOrCreateListeners(String path) {
    String normalized = normalizePath(path);
    synchronized (resourceListeners) {
      List listeners = (List) resourceListeners.get(normalized);
      if (listeners == null) {
        listeners = new BytecodeProcessorList();
        resourceListeners.put(normalized, listeners);
      }
      return listeners;
    }
  }

  /**
   * Given the prefix "jar:file:/app/", the path "jar:file:/app/WEB-INF/a.xml" becomes
   * "WEB-INF/a.xml". "/a/b" becomes "a/b", with only one leading slash removed.
   */
  private String normalizePath(String path) {
    if (path == null) {
      throw new IllegalArgumentException("Path must not be null.");
    }
    // Paths starting with the context's "jar:" URL are converted to relative ones.
    if (pathPrefix != null && path.startsWith(pathPrefix)) {
      String changed = path.substring(pathPrefix.length());
      RebelLog.log("Replaced '" + path + "' -> '" + changed + "'");
      path = changed;
    }
    if (path.startsWith("/")) return path.substring(1);
    return path;
  }

  void addListener(ResourceEventListener listener) {
    globalListeners.add(listener);
  }

  void addResourceListener(String path, ResourceEventListener listener) {
    getOrCreateListeners(path).add(listener);
  }

  boolean removeGlobalListener(ResourceEventListener listener) {
    return globalListeners.remove(listener);
  }

  boolean removeResourceListener(String path, ResourceEventListener listener) {
    List listeners = findListeners(path);
    return listeners != null && listeners.remove(listener);
  }

  /**
   * Removes only one registration per call: the global list is tried first, then path lists in map
   * order. A listener added under several paths therefore keeps the others.
   */
  boolean removeListener(ResourceEventListener listener) {
    // Try global listeners first:
    if (removeGlobalListener(listener)) return true;
    synchronized (resourceListeners) {
      for (Iterator it = resourceListeners.entrySet().iterator(); it.hasNext();) {
        Map.Entry me = (Map.Entry) it.next();
        String path = (String) me.getKey();
        List listeners = (List) me.getValue();
        if (listeners.remove(listener)) return true;
      }
    }
    return false;
  }

  /**
   * Copies into a fresh list, global listeners first, so listeners added or removed during
   * dispatch don't disturb the loop.
   */
  private List collectListeners(String path) {
    List listeners = new ArrayList();
    listeners.addAll(globalListeners);
    List pathListeners = findListeners(path);
    if (pathListeners != null) listeners.addAll(pathListeners);
    return listeners;
  }

  /**
   * Each collected listener is called in turn. A failure is logged by fireAdd and does not stop
   * later listeners.
   */
  public void onResourceAdd(String path) {
    for (Iterator it = collectListeners(path).iterator(); it.hasNext();) {
      ResourceEventListener l = (ResourceEventListener) it.next();
      fireAdd(l, path);
    }
  }

  public void onResourceChange(String path) {
    for (Iterator it = collectListeners(path).iterator(); it.hasNext();) {
      ResourceEventListener l = (ResourceEventListener) it.next();
      fireChange(l, path);
    }
  }

  public void onResourceRemove(String path) {
    for (Iterator it = collectListeners(path).iterator(); it.hasNext();) {
      ResourceEventListener l = (ResourceEventListener) it.next();
      fireRemove(l, path);
    }
  }

  /**
   * Catches Throwable, so Errors thrown by a listener are logged as well.
   */
  private static void fireAdd(ResourceEventListener l, String path) {
    try {
      l.onResourceAdd(path);
    } catch (Throwable t) {
      RebelLog.echoPrefix("An error occured in a resource event listener while handling resource add event:");
      RebelLog.errorEcho(t);
    }
  }

  private static void fireChange(ResourceEventListener l, String path) {
    try {
      l.onResourceChange(path);
    } catch (Throwable t) {
      RebelLog.echoPrefix("An error occured in a resource event listener while handling resource change event:");
      RebelLog.errorEcho(t);
    }
  }

  private static void fireRemove(ResourceEventListener l, String path) {
    try {
      l.onResourceRemove(path);
    } catch (Throwable t) {
      RebelLog.echoPrefix("An error occured in a resource event listener while handling resource remove event:");
      RebelLog.errorEcho(t);
    }
  }
}
