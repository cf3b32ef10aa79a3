/*
 * Static entry point holding one ResourceListenerRegistry per servlet context in a WeakHashMap.
 * Add methods create a registry on first use; remove methods only look one up, so removing from an
 * unseen context just logs that nothing was found.
 */
package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ResourceEventListener;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ServletResourceListeners {

  /**
   * Keys are weakly held contexts. Every read and write synchronizes on this map.
   */
  private static final Map registries = new WeakHashMap();

  /**
   * Never creates a registry, so it returns null for a context that never had a listener added.
   */
  public static ResourceListenerRegistry getRegistry(RebelServletContext ctx) {
    return findRegistry(ctx);
  }

  private static ResourceListenerRegistry findRegistry(RebelServletContext ctx) {
    synchronized (registries) {
      return (ResourceListenerRegistry) registries.get(ctx);
    }
  }

  /**
   * The check and the put share one lock, so concurrent adders for one context get the same
   * registry.
   */
  private static ResourceListenerRegistry getOrCreateRegistry(RebelServletContext ctx) {
    synchronized (registries) {
      ResourceListenerRegistry reg = (ResourceListenerRegistry) registries.get(ctx);
      if (reg == null) {
        reg = new ResourceListenerRegistry(ctx);
        registries.put(ctx, reg);
      }
      return reg;
    }
  }

  public static void addListener(RebelServletContext ctx, ResourceEventListener listener) {
    getOrCreateRegistry(ctx).addListener(listener);
    // The message is built only when logging is enabled.
    if (RebelLog.isEnabled()) RebelLog.log("Added resource event listener " + MiscUtil.identityToString(listener) +
        " for servlet context " + MiscUtil.identityToString(ctx));
  }

  public static void addResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener) {
    getOrCreateRegistry(ctx).addResourceListener(path, listener);
    if (RebelLog.isEnabled()) RebelLog.log("Added resource event listener " + MiscUtil.identityToString(listener) +
        " for servlet context " + MiscUtil.identityToString(ctx) +
        " resource '" + path + "'");
  }

  /**
   * Touches only the global list; registrations under a path stay in place.
   */
  public static void removeListener(RebelServletContext ctx, ResourceEventListener listener) {
    ResourceListenerRegistry reg = findRegistry(ctx);
    boolean removed = reg != null && reg.removeGlobalListener(listener);
    if (RebelLog.isEnabled()) RebelLog.log((removed ? "Removed" : "Cannot remove unknown") + " resource event listener " +
        MiscUtil.identityToString(listener) +
        " of servlet context " + MiscUtil.identityToString(ctx));
  }

  /**
   * With an existing registry, a null path throws IllegalArgumentException from the registry's
   * path normalization.
   */
  public static void removeResourceListener(RebelServletContext ctx, String path, ResourceEventListener listener) {
    ResourceListenerRegistry reg = findRegistry(ctx);
    boolean removed = reg != null && reg.removeResourceListener(path, listener);
    if (RebelLog.isEnabled()) RebelLog.log((removed ? "Removed" : "Cannot remove unknown") + " resource event listener " +
        MiscUtil.identityToString(listener) +
        " of servlet context " + MiscUtil.identityToString(ctx) +
        " resource '" + path + "'");
  }

  /**
   * Removes the listener from every registry. Within one registry, stops at the first list the
   * listener is removed from.
   */
  public static void removeListenerFromAll(ResourceEventListener listener) {
    // Records whether any registry dropped the listener, for the final log line.
    boolean removed = false;
    // Each registry locks its own path map while this lock is held, so the locks are always taken
    // registries first.
    synchronized (registries) {
      for (Iterator it = registries.entrySet().iterator(); it.hasNext();) {
        Map.Entry me = (Map.Entry) it.next();
        RebelServletContext ctx = (RebelServletContext) me.getKey();
        ResourceListenerRegistry reg = (ResourceListenerRegistry) me.getValue();
        if (reg.removeListener(listener)) {
          RebelLog.log("Removed resource event listener " + MiscUtil.identityToString(listener) +
              " of servlet context " + MiscUtil.identityToString(ctx));
          removed = true;
        }
      }
    }
    if (!removed) RebelLog.log("Cannot remove unknown resource event listener " + MiscUtil.identityToString(listener) +
        " from any servlet context");
  }

}
