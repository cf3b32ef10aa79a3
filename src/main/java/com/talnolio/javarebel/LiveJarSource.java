/*
 * Serves a library archive from a fixed work directory and stages replacement content for a
 * redeploy. The constructor extracts the archive, or a fallback archive when the first is missing,
 * and builds the entry map once. The inherited refresh and sync steps are disabled, so entries
 * change only through the lifecycle hooks. onLoad extracts the fallback into a prepare directory
 * and has a ChangeTracker find and prepare the differences, and onStart enables reload checks.
 * onPreLoad applies the changes and swaps in the prepared entries, onPostUnload undoes them and
 * restores the backup, and onStop deletes the staging directories.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class LiveJarSource extends JarSource implements ExtendedPluginLifecycle {
  
  private final Logger log;
  private final String name;
  private final String groupName;
  private final File fallbackFile;
  private final File prepareDir;
  private final File backupDir;
  private ChangeTracker changeSet;
  private Map preparedEntries;
  private Map backupEntries;
  private PathIndex preparedIndex;
  private PathIndex backupIndex;
  
  /**
   * super(file) runs before any field here is set, which is why init is overridden to do nothing.
   * The work, prepare and backup directories share one per-archive folder, chosen from both group
   * names.
   */
  public LiveJarSource(File file, File fallbackFile, final String defaultGroup, final String specificGroup) {
    super(file);
    name = file.getName();
    groupName = (specificGroup != null) ? specificGroup : defaultGroup;
    log = LoggerFactory.getInstance().prefix(name+": ");
    this.fallbackFile = fallbackFile;

    File appDir = new File(AppDirectories.getJarsDir(defaultGroup, specificGroup), name);
    dir = new File(appDir, "work");
    prepareDir = new File(appDir, "prepare");
    backupDir = new File(appDir, "backup");


    File source = file;

    long sourceModifiedTime = source.lastModified();
    long dirModifiedTime;
    // A missing archive reads as time 0. The fallback file is then used, and dirModifiedTime is
    // forced to 0 so its contents are always extracted.
    if (sourceModifiedTime == 0) {
      source = fallbackFile;
      sourceModifiedTime = fallbackFile.lastModified();
      if (sourceModifiedTime == 0) {
        throw new IllegalStateException("File not found: "+source);
      }
      dirModifiedTime = 0; // force extraction from the fallback file
    }
    else {
      dirModifiedTime = dir.lastModified();
    }

    // The work directory is reused only when it is at least as new as the source. A source at 5000
    // with a directory at 4000 is deleted and extracted again, while a directory at 6000 keeps its
    // files. A missing directory reads as 0 and is extracted.
    if (sourceModifiedTime > dirModifiedTime) {
      FileUtils.deleteDirectory(dir);
      dirModifiedTime = 0;
    }
    else {
      if (log.isEnabled()) log.log("Using extracted '"+source+"' in directory '"+dir+"'");
    }
    
    if (dirModifiedTime == 0) {
      long t1 = System.currentTimeMillis();
      JarWalker.extract(source, dir);
      long t2 = System.currentTimeMillis();
      log.log("Unzipped '"+name+"' in "+(t2-t1)+" ms");
    }
    long t1 = System.currentTimeMillis();
    // Entries are read from whichever archive was extracted, so the index matches the work
    // directory.
    entries = readEntries(source);
    pathIndex = new PathTree2(entries.keySet());
    long t2 = System.currentTimeMillis();
    log.log("Prepared cache of '"+name+"' in "+(t2-t1)+" ms");
  }
  
  protected void init() {
    // nothing
  }
  
  protected void refreshIfChanged() {
    // nothing
  }
  
  protected void syncExtracted() {
    // nothing
  }
  
  public String toString() {
    return "LiveJAR ["+getSourceFile()+"]";
  }
  
  public VirtualResource getResource3(String relativeUrl) {
    return super.getResource3(relativeUrl) == null ? null : new ManagedVirtualResource(relativeUrl, this);
  }

  // ======================================================================================================================
  // ExtendedPluginLifecycle
  // ======================================================================================================================
  
  public int getPriority() {
    return 0;
  }

  public void onLoad(final PluginContext context) throws Exception {
    // Nothing is staged for an untracked archive, which leaves changeSet null. onStart, onPreLoad,
    // onPostUnload and onStop check for that and return.
    if (! context.getResourceTracker().isTracked(getSourceFile())) {
      log.log("No changes.");
      return;
    }
    long t1 = System.currentTimeMillis();
    FileUtils.deleteDirectory(prepareDir);
    FileUtils.deleteDirectory(backupDir);
    long t2 = System.currentTimeMillis();
    log.log("Cleaned up in "+(t2-t1)+" ms");

    // Without the fallback archive, an empty prepare directory stands for the new content, and
    // preparedEntries becomes an empty map further down.
    boolean warExists = fallbackFile.exists();
    if (warExists) {
      JarWalker.extract(fallbackFile, prepareDir);
      final long t3 = System.currentTimeMillis();
      log.log("Unzipped in "+(t3-t2)+" ms");
      // t2 is moved forward, so the next log line measures only the scan.
      t2 = t3;
    } else {
      if (!prepareDir.mkdir()) {
        throw new IOException("Could not create directory: " + prepareDir);
      }
    }

    // The tracker gets the prepare, work and backup directories in that order. Its change count is
    // read only after scan has run.
    changeSet = new ChangeTracker(prepareDir, dir, backupDir);
    changeSet.scan();

    long t3 = System.currentTimeMillis();
    log.log(changeSet.getChangeCount()+" changes found in "+(t3-t2)+" ms");

    changeSet.prepare();
    changeSet.setListener(ResourceListenerFactory.createLibListener(groupName, name));
    final long t4 = System.currentTimeMillis();
    log.log("Prepared changes in "+(t4-t3)+" ms");
    t3 = t4;

    if (warExists) {
      preparedEntries = readEntries(fallbackFile);
    } else {
      preparedEntries = Collections.EMPTY_MAP;
    }
    preparedIndex = new PathTree2(preparedEntries.keySet());
    long t5 = System.currentTimeMillis();
    log.log("Prepared cache in "+(t5-t3)+" ms");
  }

  public void onStart(final PluginContext context) throws Exception {
    if (changeSet == null) return;
    ClassRegistry.enableReloadChecks(changeSet);
  }

  public void onReady(final PluginContext context) {
    // nothing
  }

  /**
   * Relies on onLoad having filled preparedEntries and preparedIndex. The current map and index
   * are saved so onPostUnload can restore them after undo.
   */
  public void onPreLoad(final PluginContext context) throws Exception {
    if (changeSet == null) return;
    long t1 = System.currentTimeMillis();
    changeSet.apply();
    long t2 = System.currentTimeMillis();
    log.log("Changes applied in "+(t2-t1)+" ms");

    backupEntries = entries;
    backupIndex = pathIndex;
    entries = preparedEntries;
    pathIndex = preparedIndex;
  }

  public void onChange(PluginContext context) throws Exception {
    // nothing
  }

  public void onRedeploy(PluginContext context) {
    // nothing
  }

  public void onPostUnload(final PluginContext context) throws Exception {
    if (changeSet == null) return;
    long t1 = System.currentTimeMillis();
    changeSet.undo();
    long t2 = System.currentTimeMillis();
    log.log("Undo applied in "+(t2-t1)+" ms");

    entries = backupEntries;
    pathIndex = backupIndex;
  }

  /**
   * Clears all staged state, so a later onPreLoad or onPostUnload does nothing until onLoad stages
   * changes again.
   */
  public void onStop(final PluginContext context) {
    if (changeSet == null) return;
    long t1 = System.currentTimeMillis();
    FileUtils.deleteDirectory(prepareDir);
    FileUtils.deleteDirectory(backupDir);
    changeSet = null;
    long t2 = System.currentTimeMillis();
    log.log("Cleaned up in "+(t2-t1)+" ms");

    preparedEntries = null;
    preparedIndex = null;
    backupEntries = null;
    backupIndex = null;
  }
}
