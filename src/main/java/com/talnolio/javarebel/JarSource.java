/*
 * Serves resources from an archive by tracking its entry timestamps and extracting it into a
 * directory, from which bytes, URLs and paths are read. Lookups first call refreshIfChanged, which
 * compares the archive's modification time with the last one seen and rereads the entry map and
 * path index when it differs. Methods that need real files call syncExtracted instead, which also
 * re-extracts or updates the directory when its recorded time differs from the archive's. Both
 * methods are synchronized and share the timestamp, entry and directory fields. When JNotify is
 * available, a file watcher triggers the sync on modification.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class JarSource implements VirtualSource, ResourceAccessor, RebelSourceProvider, RebelSource {
  // =================
  // fields:
  // =================
  
  /**
   * Optional parent notified before each access, may be null.
   */
  private final DirectoryListener parent;
  
  /**
   * Any archive file.
   */
  private final File file;
  
  /**
   * Path filter.
   */
  private final PathFilter filter;
  
  /**
   * If set to true, then deletion of the archive will be ignored.
   */
  private final boolean ignoreDeletes = ! ConfigChecks.isEnabled();
  
  /**
   * Last modification time of the {@link #file}.
   */
  private long lastModifiedTime=Long.MIN_VALUE;
  
  /**
   * Contents of {@link #file}.
   */
  protected Map entries;
  
  /**
   * Path index of entries.
   */
  protected PathIndex pathIndex;
  
  /**
   * The directory where the archive contents are temporarily extracted, may be null.
   */
  protected File dir;
  
  /**
   * Last modification time of the {@link #dir}.
   */
  private long dirModifiedTime=Long.MIN_VALUE;
  
  /**
   * Contents of {@link #dir}.
   */
  private Map dirEntries;

  /**
   * Listener for physical changes in {@link #file}.
   */
  private FileListener fileListener;

  
  public JarSource(File file) {
    this(null, file, null);
  }
  
  public JarSource(File file, PathFilter filter) {
    this(null, file, filter);
  }
  
  public JarSource(DirectoryListener parent, File file) {
    this(parent, file, null);
  }
  
  /**
   * Every public constructor funnels here. A null filter becomes DefaultFilters.matchAll, so later
   * filter calls need no null check. init runs inside this constructor, so a subclass override
   * runs before that subclass's own fields are assigned.
   */
  private JarSource(DirectoryListener parent, File file, PathFilter filter) {
    this.parent = parent;
    this.file=file;
    this.filter = (filter!=null)? filter : DefaultFilters.matchAll;
    
    init();
  }
  
  protected void init() {
    // FastModifiers mode: reuse a previously extracted directory if present
    if (ProductInfo.isFastModifiers()) {
      // If the filtered directory already exists, its file times and its own mtime are recorded.
      // syncExtracted can then skip extraction when that mtime equals the archive's.
      dir = ArchiveFiles.archiveFor(file, filter);
      if (dir.exists()) {
        dirEntries = FileUtils.getModificationTimes(dir);
        dirModifiedTime = dir.lastModified();
        if (RebelLog.isEnabled()) RebelLog.log("Using extracted '"+file+"' in directory '"+dir+"'");
      }
    }
    if (ProductInfo.isJNotifyAvailable()) {
      startListening();
    }
  }
  
  public File getSourceFile() {
    return file;
  }
  
  public String toString() {
    return "JAR ["+file.getPath()+"]";
  }
  
  private void startListening() {
    fileListener = new JarChangeListener(this);
    FileWatcher.watch(file, fileListener);
  }

  // ======================================================================================================================
  
  public boolean isDir() {
    return false;
  }
  
  public boolean isJar() {
    return true;
  }

  public File getFile() {
    return file;
  }

  public File getDir() {
    return dir;
  }

  public boolean hasPatterns() {
    return ! DefaultFilters.matchAll.equals(filter);
  }

  protected synchronized void refreshIfChanged() {
    // The parent is notified on every call, even when nothing changed. File.lastModified never
    // returns Long.MIN_VALUE, so the first call always reloads.
    if (parent != null) parent.beforeAccess();
    
    long ts = file.lastModified();
    if (ts==lastModifiedTime) return;
    
    lastModifiedTime = ts;
    reloadEntries();
  }

  protected Map readEntries(final File sourceFile) {
    return readEntriesAt(sourceFile, sourceFile.lastModified());
  }

  private Map readEntriesAt(final File sourceFile, final long ts) {
    final Map entries = FileUtils.getJarModificationTimes(sourceFile, filter);
    // The empty-string key stands for the archive root and carries the archive's time. As a result
    // hasEntry("") is true and getLastModified("") returns that time.
    entries.put("", new Long(ts)); // allow visiting the root as a directory
    return entries;
  }

  private void reloadEntries() {
    // A time of zero means the archive is gone. With ignoreDeletes the old map and index stay.
    // Otherwise entries become empty and the rebuilt index holds only the root.
    if (lastModifiedTime != 0) {
      if (entries!=null && RebelLog.isEnabled()) RebelLog.log(toString()+" update detected.");
      entries = readEntriesAt(file, lastModifiedTime);
    }
    else {
      RebelLog.log(toString()+" deletion detected.");
      if (ignoreDeletes) return;
      else entries = Collections.EMPTY_MAP;
    }
    pathIndex = new PathTree2(entries.keySet());
  }
  
  /**
   * refreshIfChanged runs first, so entries reflect the current archive before they are copied
   * into dirEntries. Example: an archive at 2000 with dirModifiedTime 1500 is extracted and both
   * values become 2000, so the next call returns at the equality check.
   */
  protected synchronized void syncExtracted() {
    refreshIfChanged();
    if (lastModifiedTime == dirModifiedTime) return;

    dirModifiedTime = lastModifiedTime;

    // A deleted archive removes the extracted directory unless ignoreDeletes is set. dirEntries is
    // cleared, so an archive that reappears gets a full extraction.
    if (lastModifiedTime == 0) {
      if (ignoreDeletes) return;
      else {
        FileUtils.deleteDirectory(dir);
        dirEntries = null;
        return;
      }
    }

    // On first extraction, fast-modifiers mode creates the filtered directory itself and stamps it
    // with the archive time so a later start can reuse it. Otherwise a fresh directory from
    // archiveFor(file) receives the whole archive.
    if (dirEntries==null) {
      // nothing extracted yet
      if (ProductInfo.isFastModifiers()) {
        if (!dir.mkdir()) throw new IllegalStateException("Could not make temporary directory '"+dir+"'");
        JarWalker.extract(file, dir);
        dir.setLastModified(dirModifiedTime);
      }
      // full extraction into a new directory
      else {
        dir = ArchiveFiles.archiveFor(file);
        JarWalker.extract(file, dir);
      }
    } else {
      // incremental update
      ZipExtractor.extractInto(file, dirEntries, dir);
      FileUtils.deleteFilesExcept(dir, dirEntries.keySet(), entries.keySet());
      if (ProductInfo.isFastModifiers()) dir.setLastModified(dirModifiedTime);
    }
    // A separate copy records what is now on disk, for the next incremental update to work from.
    dirEntries = new HashMap(entries);
  }

  public Resource getLocalResource(String relativeUrl) {
    return getResource3(relativeUrl);
  }
  
  public Resource[] getLocalResources(String relativeUrl) {
    return ResourceUtil.asArray(getLocalResource(relativeUrl));
  }
  
  public RebelSource[] getRebelSources() {
    return new RebelSource[] { this };
  }

  public Set getAllPaths() {
    refreshIfChanged();
    return pathIndex.getAllPaths();
  }

  public Set getPathsIn(String dirPath) {
    refreshIfChanged();
    return pathIndex.getPathsIn(dirPath);
  }

  public VirtualResource getResource3(String relativeUrl) {
    refreshIfChanged();
    if (!hasEntry(relativeUrl)) return null;
    return new VirtualResource(relativeUrl, this);
  }
  
  public boolean hasResource(String relativeUrl) {
    refreshIfChanged();
    return hasEntry(relativeUrl);
  }
  
  
  private File findExistingFile(final String resource) {
    // Paths the filter excludes return null before any extraction. The exists check is there
    // because the entry map and the extracted directory can disagree.
    if (!filter.isIncluded(resource)) return null;
    syncExtracted();
    if (!hasEntry(resource)) return null;
    final File file = resolveFile(resource);
    if (!file.exists()) return null; // should not happen
    return file;
  }

  public byte[] readBytes(String resource) {
    final File file = findExistingFile(resource);
    if (file == null) return null;
    return StreamUtils.readFileBytes(file);
  }

  public URL findURL(String resource) {
    final File file = findExistingFile(resource);
    if (file == null) return null;
    return StreamUtils.toUrl(file);
  }

  public String getRealPath2(String resource) {
    final File file = findExistingFile(resource);
    if (file == null) return null;
    return file.getPath();
  }

  public String getPath2(String resource) {
    // Unlike findExistingFile, this returns the location inside the extracted directory without
    // checking that the entry or the file exists.
    if (!filter.isIncluded(resource)) return null;
    syncExtracted();
    final File file = resolveFile(resource);
    return file.getPath();
  }

  public RebelSource[] getSources() {
    return getRebelSources();
  }

  /**
   * Uses the entry's own timestamp and falls back to the archive time when the entry has none. A
   * path that matches no entry gives 0.
   */
  public long getLastModified(String relativeUrl) {
    refreshIfChanged();
    
    String normalizedPath = normalizePath(relativeUrl);
    if (normalizedPath == null) return 0;

    Long resourceTime = (Long)entries.get(normalizedPath);
    return (resourceTime==null)? lastModifiedTime : resourceTime.longValue();
  }

  public long getContentLength(String relativeUrl) {
    syncExtracted();
    if (!hasEntry(relativeUrl)) return 0;
    return resolveFile(relativeUrl).length();
  }

  public URL getURL(String relativeUrl) {
    syncExtracted();
    return StreamUtils.toUrl(resolveFile(relativeUrl));
  }

  public boolean isDirectory2(String relativeUrl) {
    syncExtracted();
    return resolveFile(relativeUrl).isDirectory();
  }

  /**
   * requireFile reports a removed entry or a missing extracted file with ResourceRemovedException
   * instead of returning null.
   */
  public byte[] getBytes(String relativeUrl) throws ResourceRemovedException {
    syncExtracted();
    final File file = requireFile(relativeUrl);
    return StreamUtils.readFileBytes(file);
  }

  public InputStream openStream(String relativeUrl) throws ResourceRemovedException {
    syncExtracted();
    final File file = requireFile(relativeUrl);
    return StreamUtils.openFileStream(file);
  }

  // ===============
  // private
  // ===============
  
  private boolean hasEntry(String relativeUrl) {
    return normalizePath(relativeUrl)!=null;
  }

  /**
   * A directory entry may be stored with or without a trailing slash, so the other form is tried
   * too. "META-INF" matches a key "META-INF/", and "lib/" matches "lib". The string returned is
   * the key actually present.
   */
  private String normalizePath(String relativeUrl) {
    if (relativeUrl==null) return null;
    Map files = entries;
    if (files.containsKey(relativeUrl)) return relativeUrl; // files
    
    final String altPath = relativeUrl.endsWith("/")? relativeUrl.substring(0, relativeUrl.length()-1) : relativeUrl+"/";
    if (files.containsKey(altPath)) return altPath;
    return null;
  }

  private File resolveFile(String resource) {
    return new File(dir, resource);
  }

  private File requireFile(String relativeUrl) throws ResourceRemovedException {
    if(!hasEntry(relativeUrl)){
      if (RebelLog.isEnabled()) RebelLog.log("JAR '"+file+"' does not contain resource '"+relativeUrl+"' any more.");
      throw new ResourceRemovedException(relativeUrl);
    }
    final File file = new File(dir, relativeUrl);
    if (!file.exists()) {
      if (RebelLog.isEnabled()) RebelLog.log("File '"+file+"' not found for resource '"+relativeUrl+"' any more.");
      throw new ResourceRemovedException(relativeUrl);
    }
    return file;
  }

}
