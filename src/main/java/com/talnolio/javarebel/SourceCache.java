/*
 * Shares source objects per file through four static maps, one per source type, each mapping a
 * string key to a WeakReference. A lookup returns the cached object while it is still reachable
 * elsewhere, and otherwise builds a new one and replaces the entry, so cleared entries linger
 * until their key is asked for again. Each lookup holds its own map's lock across the check and
 * the build, so concurrent calls with one key get the same object.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class SourceCache
{
  private static final Map fileSources = new HashMap();
  private static final Map fileSourcesWithLog = new HashMap();
  private static final Map directorySources = new HashMap();
  private static final Map directorySourcesWithFlag = new HashMap();
  


  public static DirSource getFileSource(File file)
  {
    // Same as a null filter, which shares the entry used for DefaultFilters.matchAll.
    return getFileSource(file, null);
  }
  
  public static DirSource getFileSource(File file, PathFilter filter) {
    String key = cacheKey(file, filter);
    
    Reference ref = null;
    DirSource source = null;
    synchronized (fileSources) {
      ref = (Reference)fileSources.get(key);
      if (ref != null) {
        source = (DirSource)ref.get();
      }
      
      if (source == null) {
        source = new DirSource(file, filter);
        fileSources.put(key, new WeakReference(source));
      }
    }
    
    return source;
  }
  
  public static JarSource getFileSourceWithLog(File file, PathFilter filter) {
    String key = cacheKey(file, filter);
    
    Reference ref = null;
    JarSource source = null;
    synchronized (fileSourcesWithLog) {
      ref = (Reference)fileSourcesWithLog.get(key);
      if (ref != null) {
        source = (JarSource)ref.get();
      }
      
      if (source == null) {
        source = new JarSource(file, filter);
        fileSourcesWithLog.put(key, new WeakReference(source));
      }
    }
    
    return source;
  }
  
  public static WarDirSource getDirectorySource(File file, boolean isRootUnpacked) {
    String key = flagCacheKey(file, isRootUnpacked);
    
    Reference ref = null;
    WarDirSource source = null;
    synchronized (directorySources) {
      ref = (Reference)directorySources.get(key);
      if (ref != null) {
        source = (WarDirSource)ref.get();
      }
      
      if (source == null) {
        source = new WarDirSource(file, isRootUnpacked);
        directorySources.put(key, new WeakReference(source));
      }
    }
    
    return source;
  }
  
  public static WebAppArchive getDirectorySourceWithFlag(File file, boolean isRootUnpacked) {
    String key = flagCacheKey(file, isRootUnpacked);
    
    Reference ref = null;
    WebAppArchive source = null;
    synchronized (directorySourcesWithFlag) {
      ref = (Reference)directorySourcesWithFlag.get(key);
      if (ref != null) {
        source = (WebAppArchive)ref.get();
      }
      
      if (source == null) {
        source = new WebAppArchive(file, isRootUnpacked);
        directorySourcesWithFlag.put(key, new WeakReference(source));
      }
    }
    
    return source;
  }
  
  /**
   * With no filter, or with DefaultFilters.matchAll, the key is the path alone; otherwise a space
   * and the filter's string form are appended. Two filters whose toString values are equal
   * therefore share an entry.
   */
  private static String cacheKey(File file, PathFilter filter) {
    String key = file.getPath();
    if ((filter != null) && (!DefaultFilters.matchAll.equals(filter))) {
      key = key + " " + filter;
    }
    return key;
  }
  
  /**
   * The flag is part of the key, e.g. "/app/web true" and "/app/web false", so both variants of
   * one directory are cached apart.
   */
  private static String flagCacheKey(File file, boolean flag) {
    String key = file.getPath() + ' ' + flag;
    return key;
  }
}
