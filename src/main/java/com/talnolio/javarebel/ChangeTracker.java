package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.zeroturnaround.javarebel.ResourceEventListener;

/**
 * The changes that turn currentDir (the live files) into sourceDir (a new version): scan() finds
 * them, prepare() records what they will touch, apply() makes them (replaced and deleted files go
 * to backupDir) and undo() reverts what was applied.
 */
public class ChangeTracker implements ResourceTracker {

  final File sourceDir;
  final File currentDir;
  final File backupDir;
  /** Time stamp given to the files that apply and undo write. */
  long modifiedTime = System.currentTimeMillis();
  /** Previous time stamps of touched files, by path. */
  final Map modifiedTimes = new HashMap();
  /** Paths of each kind of change, in the order the kinds are applied. */
  final Map changes = new LinkedHashMap();
  ResourceEventListener listener;

  private final FileChange makeDir;
  private final FileChange addFile;
  private final FileChange replaceFile;
  private final FileChange touchFile;
  private final FileChange deleteFile;
  private final FileChange deleteDir;

  private final Set updated = new LinkedHashSet();
  private final Set removed = new LinkedHashSet();
  private final List applied = new ArrayList();

  public ChangeTracker(File sourceDir, File currentDir, File backupDir) {
    this.sourceDir = sourceDir;
    this.currentDir = currentDir;
    this.backupDir = backupDir;
    makeDir = new MakeDirChange(this);
    addFile = new AddFileChange(this);
    replaceFile = new ReplaceFileChange(this);
    touchFile = new TouchFileChange(this);
    deleteFile = new DeleteFileChange(this);
    deleteDir = new DeleteDirChange(this);
  }

  public void setListener(ResourceEventListener listener) {
    this.listener = listener;
  }

  public void scan() {
    Set newPaths = list(sourceDir);
    Set oldPaths = list(currentDir);
    for (Iterator it = newPaths.iterator(); it.hasNext();) {
      String path = (String) it.next();
      File src = new File(sourceDir, path);
      File cur = new File(currentDir, path);
      if (src.isDirectory()) {
        if (!cur.isDirectory()) add(makeDir, path);
      } else if (!oldPaths.contains(path)) {
        add(addFile, path);
      } else if (src.length() != cur.length() || !StreamUtils.contentsEqual(src, cur)) {
        add(replaceFile, path);
      } else if (ProductInfo.isTouchUnchanged()) {
        add(touchFile, path);
      }
    }
    List dirs = new ArrayList();
    for (Iterator it = oldPaths.iterator(); it.hasNext();) {
      String path = (String) it.next();
      if (newPaths.contains(path)) continue;
      if (new File(currentDir, path).isDirectory()) dirs.add(0, path);
      else add(deleteFile, path);
    }
    // Deepest directories first, once their files are gone.
    for (Iterator it = dirs.iterator(); it.hasNext();) {
      add(deleteDir, (String) it.next());
    }
  }

  private void add(FileChange change, String path) {
    ((List) changes.get(change)).add(path);
  }

  /** Relative paths ('/' separated) of all files and directories under dir, parents first. */
  private static Set list(File dir) {
    Set paths = new TreeSet();
    collect(dir, "", paths);
    return paths;
  }

  private static void collect(File dir, String prefix, Set paths) {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      String path = prefix + files[i].getName();
      paths.add(path);
      if (files[i].isDirectory()) collect(files[i], path + "/", paths);
    }
  }

  public int getChangeCount() {
    int count = 0;
    for (Iterator it = changes.values().iterator(); it.hasNext();) {
      count += ((List) it.next()).size();
    }
    return count;
  }

  public void logChanges() {
    for (Iterator it = changes.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      for (Iterator paths = ((List) e.getValue()).iterator(); paths.hasNext();) {
        RebelLog.log(e.getKey() + " " + paths.next());
      }
    }
  }

  public void prepare() {
    for (Iterator it = changes.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      FileChange change = (FileChange) e.getKey();
      for (Iterator paths = ((List) e.getValue()).iterator(); paths.hasNext();) {
        change.prepare((String) paths.next());
      }
    }
  }

  public void apply() throws IOException {
    modifiedTime = System.currentTimeMillis();
    for (Iterator it = changes.entrySet().iterator(); it.hasNext();) {
      Map.Entry e = (Map.Entry) it.next();
      for (Iterator paths = ((List) e.getValue()).iterator(); paths.hasNext();) {
        String path = (String) paths.next();
        // Replaced and deleted files are moved under backupDir at the same path.
        if (backupDir != null) new File(backupDir, path).getParentFile().mkdirs();
        ChangeRecord record = new ChangeRecord((FileChange) e.getKey(), path);
        applied.add(record);
        record.apply();
      }
    }
    if (listener == null) return;
    for (Iterator it = applied.iterator(); it.hasNext();) {
      ((ChangeRecord) it.next()).publishAdded();
    }
  }

  public void undo() throws IOException {
    modifiedTime = System.currentTimeMillis();
    for (int i = applied.size() - 1; i >= 0; i--) {
      ((ChangeRecord) applied.get(i)).revert();
    }
    if (listener != null) {
      for (int i = applied.size() - 1; i >= 0; i--) {
        ((ChangeRecord) applied.get(i)).publishRemoved();
      }
    }
    applied.clear();
  }

  void markUpdated(String path) {
    updated.add(path);
  }

  void markRemoved(String path) {
    removed.add(path);
  }

  // ResourceTracker

  public boolean isTracked(File f) {
    String path = relativePath(f);
    return path != null && (updated.contains(path) || removed.contains(path));
  }

  /**
   * Subdirectories ("a/b/") that dir, a directory under currentDir, holds once the changes are
   * applied.
   */
  public Set collectFiles(File dir) {
    String path = relativePath(dir);
    File target = path == null ? dir : (path.length() == 0 ? sourceDir : new File(sourceDir, path));
    Set dirs = new LinkedHashSet();
    for (Iterator it = list(target).iterator(); it.hasNext();) {
      String p = (String) it.next();
      if (new File(target, p).isDirectory()) dirs.add(p + "/");
    }
    return dirs;
  }

  /** Absolute paths of the live files that apply writes. */
  public Collection getTrackedFiles() {
    List files = new ArrayList();
    for (Iterator it = updated.iterator(); it.hasNext();) {
      files.add(new File(currentDir, (String) it.next()).getAbsolutePath());
    }
    return files;
  }

  private String relativePath(File f) {
    String base = currentDir.getAbsolutePath();
    String path = f.getAbsolutePath();
    if (path.equals(base)) return "";
    if (!path.startsWith(base + File.separator)) return null;
    return path.substring(base.length() + 1).replace(File.separatorChar, '/');
  }

  // File operations of the changes

  public static void moveOrCopy(File from, File to) throws IOException {
    to.getParentFile().mkdirs();
    if (!from.renameTo(to)) {
      FileUtil.copyFile(from, to, true);
    }
  }

  public static void moveOrCopyWithTime(File from, File to, long time) throws IOException {
    moveOrCopy(from, to);
    setModifiedTime(to, time);
  }

  public static void deleteFile(File f) throws IOException {
    if (f.exists() && !f.delete()) throw new IOException("Could not delete '" + f + "'");
  }

  public static void makeDirectory(File dir) throws IOException {
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Could not create directory '" + dir + "'");
  }

  public static void setModifiedTime(File f, long time) throws IOException {
    if (!f.setLastModified(time)) throw new IOException("Could not set the time of '" + f + "'");
  }
}
