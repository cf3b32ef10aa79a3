/*
 * Serves resources from one directory on disk, optionally limited by a path filter. Lookups go
 * through getVirtualResourceFile. It applies the filter and notifies the optional listener. When
 * the reload rate is high, it consults a soft-cached set of subdirectories. It then checks that
 * the file exists and, if the source is marked case sensitive, compares canonical paths. The
 * ResourceAccessor methods that VirtualResource calls skip the filter and resolve the path
 * directly against the directory. Every file operation passes the access context captured in the
 * constructor.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.util.HashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class DirSource implements VirtualSource, ResourceAccessor, RebelSourceProvider, RebelSource {

  private final AccessControlContext accessContext;
  private final DirectoryListener listener;
  protected final File dir;
  private final PathFilter patterns;

  /**
   * Stays off until markCaseSensitive is called, and only getVirtualResourceFile reads it.
   */
  private boolean caseSensitive = false;

  /**
   * Holds relative subdirectory paths ending in '/', which the collector may clear.
   * getCachedSubdirs rebuilds it on demand and drops it when load is low.
   */
  private SoftReference cachedSubdirs;
  
  public DirSource(File root) {
    this(null, root, null);
  }
  
  public DirSource(File root, PathFilter filter) {
    this(null, root, filter);
  }
  
  public DirSource(DirectoryListener listener, File root) {
    this(listener, root, null);
  }

  private DirSource(DirectoryListener listener, File root, PathFilter patterns) {
    try {
      // If canonicalization fails, the error is logged and the root is kept as given.
      root = root.getCanonicalFile();
    } catch (IOException e) {
      RebelLog.error(e);
    }
    this.listener = listener;
    this.dir = root;
    // A null filter becomes match-all, so hasPatterns then reports false.
    this.patterns = patterns == null ? DefaultFilters.matchAll : patterns;
    // Captured once here and passed to every FileUtils call, so file access uses the creator's
    // context.
    accessContext = AccessController.getContext();
  }

  public File getDir() {
    return dir;
  }

  public String toString() {
    return "Dir [" + getDir().getPath() + ", " + patterns + "]";
  }

  /**
   * Makes resource lookups reject files whose canonical path differs from
   * the requested one, e.g. only in case.
   */
  public void markCaseSensitive() {
    this.caseSensitive = true;
    if (RebelLog.isEnabled()) {
      RebelLog.log("Directory '" + dir + "' is forced case sensitive.");
    }
  }

  public boolean isDir() {
    return true;
  }
  
  public boolean isJar() {
    return false;
  }
  
  public File getFile() {
    return dir;
  } 

  public boolean hasPatterns() {
    return !DefaultFilters.matchAll.equals(patterns);
  }

  protected void notifyListener() {
    if (listener != null) {
      listener.beforeAccess();
    }
  }
  
  public Resource getLocalResource(String path) {
    return getResource3(path);
  }
  
  public Resource[] getLocalResources(String path) {
    return ResourceUtil.asArray(getLocalResource(path));
  }
  
  public RebelSource[] getRebelSources() {
    return new RebelSource[] { this };
  }

  public Set getAllPaths() {
    notifyListener();
    Set result = FileUtils.listPaths(dir, patterns);
    // The empty string stands for the directory root itself.
    result.add("");
    return result;
  }

  /**
   * The dir parameter is a relative path here; the root comes from this.dir.
   */
  public Set getPathsIn(String dir) {
    notifyListener();
    return FileUtils.listPathsIn(this.dir, dir, patterns);
  }

  public VirtualResource getResource3(String path) {
    // this checks if path should be included.
    final File f = getVirtualResourceFile(path);
    if (f == null) {
      return null;
    }
    if (RebelLog.isEnabled()) {
      RebelLog.log("File '" + f + "' found for resource '" + path + "'.");
    }
    return new VirtualResource(path, this);
  }

  private File getVirtualResourceFile(String path) {
    StopWatchFactory s = StopWatchFactory.start2("Dir.getVirtualResourceFile");
    try {
      // Excluded paths return null before the listener is notified or the disk is touched.
      if (!patterns.isIncluded(path)) {
        return null;
      }
      notifyListener();

      {
        StopWatchFactory.totalLoads++;
        Set dirs = getCachedSubdirs();
        if (dirs != null) {
          // Finds the parent folder while ignoring a trailing slash. For "a/b/c.class", pos is 3
          // and name is "a/b/". For "a/b/", the search restarts before the final slash, giving
          // "a/".
          int pos = path.lastIndexOf('/');
          final int max = path.length() - 1;
          if (pos == max) {
            pos = path.lastIndexOf('/', max - 1);
          }
          // Top-level paths (pos 0 or -1) skip the cache check. A leading slash is stripped so
          // that names match the cache's relative form.
          if (pos > 0) {
            String name = path.substring(0, pos + 1);
            if(name.startsWith("/")) name = name.substring(1);
            // If the parent folder is absent from the cache, the file cannot be there, so the disk
            // lookup is skipped.
            if (!dirs.contains(name)) {
              if (RebelLog.isTraceEnabled()) {
                RebelLog.trace("Dir '" + dir + "' doesn't contain in cache resource '" + path + "'.");
              }
              StopWatchFactory.loadedBytes++;
              return null;
            }
          }
        }
      }

      final File f = new File(dir, path);
      if (!FileUtils.exists(f, accessContext)) {
        return null;
      }
      // Rejects files the file system resolves under a different spelling, such as different case.
      // If canonicalization throws, the file is still returned.
      if (caseSensitive) {
        final String name = f.getPath();
        try {
          final String canonical = f.getCanonicalPath();
          // canonical file must contain the same name
          if (!canonical.equals(name)) {
            return null;
          }
        } catch (IOException e) {
         RebelLog.error(e);
        }
      }
      return f;
    } finally {
      if (s != null) {
        s.stop();
      }
    }
  }

  public boolean hasResource(String path) {
    File f = getVirtualResourceFile(path);
    return f != null;
  }

  public byte[] readBytes(String path) {
    File f = getVirtualResourceFile(path);
    if (f == null) {
      return null;
    }
    return FileUtils.readBytes(f, accessContext);
  }

  public URL findURL(String path) {
    File f = getVirtualResourceFile(path);
    if (f == null) {
      return null;
    }
    return FileUtils.toUrl(f, accessContext);
  }

  public String getRealPath2(String path) {
    File f = getVirtualResourceFile(path);
    if (f == null) {
      return null;
    }
    return f.getPath();
  }

  /**
   * Unlike getRealPath2, this returns a path whenever the filter allows it, without checking that
   * the file exists.
   */
  public String getPath2(String path) {
    if (!patterns.isIncluded(path)) {
      return null;
    }
    return getFileFor(path).getPath();
  }

  public RebelSource[] getSources() {
    return getRebelSources();
  }

  /**
   * These accessors bypass the filter and the case check and resolve the path directly against the
   * directory.
   */
  public long getLastModified(String path) {
    return FileUtils.lastModified(getFileFor(path), accessContext);
  }
  
  public long getContentLength(String path) {
    return FileUtils.length(getFileFor(path), accessContext);
  }
  
  public URL getURL(String path) {
    return FileUtils.toUrl(getFileFor(path), accessContext);
  }
  
  /**
   * Existence is checked again, so a file deleted since lookup is reported as
   * ResourceRemovedException.
   */
  public byte[] getBytes(String path) throws ResourceRemovedException {
    File f = getFileFor(path);
    if (!FileUtils.exists(f, accessContext)) {
      if (RebelLog.isEnabled()) {
        RebelLog.log("File '" + f + "' not found for resource '" + path + "' any more.");
      }
      throw new ResourceRemovedException(path);
    }
    return FileUtils.readBytes(f, accessContext);
  }

  public InputStream openStream(String path) throws ResourceRemovedException {
    File f = getFileFor(path);
    if (!FileUtils.exists(f, accessContext)) {
      if (RebelLog.isEnabled()) {
        RebelLog.log("File '" + f + "' not found for resource '" + path + "' any more.");
      }
      throw new ResourceRemovedException(path);
    }
    return FileUtils.openStream(f, accessContext);
  }

  public boolean isDirectory2(String path) {
    return FileUtils.isDirectory(getFileFor(path), accessContext);
  }

  /**
   * Every ResourceAccessor call notifies the listener before touching the file.
   */
  private File getFileFor(String path) {
    notifyListener();
    return new File(dir, path);
  }

  protected Set getCachedSubdirs() {
    // Caching applies only while the reload rate is high and the resource cache is enabled.
    // Otherwise the cache is discarded and each lookup checks the disk.
    if (ReloadRateTracker.isHighLoad() && ProductInfo.isResourceCacheEnabled()) {
      Set dirs = null;
      if (cachedSubdirs != null) {
        dirs = (Set) cachedSubdirs.get();
      }
      // The collector may have cleared the soft reference, in which case the whole tree is listed
      // again.
      if (dirs == null) {
        dirs = listSubdirs(this.dir, true);
        cachedSubdirs = new SoftReference(dirs);
      }
      return dirs;
    } else {
      cachedSubdirs = null;
      return null;
    }
  }

  /**
   * Turns each file returned by FileUtils.listFilesRecursive under dir into a relative,
   * slash-separated path ending in '/'.
   */
  protected static Set listSubdirs(final File dir, final boolean recurse) {
    final Set dirs = new HashSet();
    final File[] files = FileUtils.listFilesRecursive(dir, DefaultFilters.matchAll, recurse);
    String dirString = dir.getPath();
    if (!dirString.endsWith(File.separator)) {
      dirString += File.separator;
    }    
    int length = dirString.length();

    for (int i=0;i<files.length;i++) {
      // Cuts off the root prefix and normalizes separators. For example, with dir C:\app and entry
      // C:\app\com\x, this adds "com/x/".
      dirs.add(files[i].getAbsolutePath().substring(length).replace(File.separatorChar, '/') + '/');
    }
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace("Dir '" + dir + "' has the following subdirs cached " + dirs);
    }

    return dirs;
  }


}
