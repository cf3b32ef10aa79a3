/*
 * Keeps a directory listing in a soft reference, so lookups can reuse it until the garbage
 * collector clears it, and then lists the directory again. The plugin lifecycle hooks swap the
 * cached set. onLoad gathers a fresh set from the resource tracker, onChange installs that set and
 * saves the current one, onRedeploy puts the saved one back, and onStop drops both.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Set;

/**
 * Variation of {@link DirSource} that keeps its listing of the directory in a soft reference.
 */
public class CachedDirSource extends DirSource implements PluginLifecycle {

  private volatile SoftReference softCache;
  private volatile Set preparedPaths;
  private volatile Set backupPaths;

  public CachedDirSource(File dir) {
    super(dir);
  }

  /**
   * Returns null when resource caching is off. Otherwise an absent or cleared reference leads to a
   * new listing, which is stored again.
   */
  protected Set getCachedSubdirs() {
    if (!ProductInfo.isResourceCacheEnabled()) return null;
    Set s = null;
    if (softCache != null) {
      s = (Set) softCache.get();
    }
    if (s == null) {
      s = listSubdirs(dir, false);
      softCache = new SoftReference(s);
    }
    return s;
  }

  /**
   * Only resources the directory actually has are wrapped, so a miss still yields null.
   */
  public VirtualResource getResource3(String path) {
    return super.getResource3(path) == null ? null : new ManagedVirtualResource(path, this);
  }

  // ======================================================================================================================
  // PluginLifecycle
  // ======================================================================================================================

  public int getPriority() {
    return 0;
  }

  public void onLoad(PluginContext context) throws Exception {
    if (RebelLog.isEnabled()) RebelLog.log("Preparing cache for dir '"+dir+"''...");
    preparedPaths = context.getResourceTracker().collectFiles(dir);
  }

  public void onStart(PluginContext context) throws Exception {
    // nothing
  }

  public void onReady(PluginContext context) {
    // nothing
  }

  /**
   * A real set is installed only after onLoad has run. If preparedPaths is still null, the
   * reference holds null and the next lookup lists the directory again.
   */
  public void onChange(PluginContext context) throws Exception {
    // volatile writes
    backupPaths = softCache == null ? null : (Set) softCache.get();
    softCache = new SoftReference(preparedPaths);
  }

  public void onRedeploy(PluginContext context) {
    // volatile write
    softCache = new SoftReference(backupPaths);
  }

  public void onStop(PluginContext context) {
    preparedPaths = null;
    backupPaths = null;
  }
  
  
}
