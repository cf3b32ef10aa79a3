/*
 * Holds the stored versions of one application, keyed by version string in load and add order. The
 * constructor scans the versions directory for jar, war and ear archives. It accepts each one only
 * when its metadata names this application and a version equal to the file name without its last
 * extension. New versions are packed to disk through AppVersion, and removal deletes the archive
 * and its info file.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.LinkedHashMap;
import java.util.Map;

public class VersionStore {
  private final String appName;
  private final String type;
  private final Map versions = new LinkedHashMap();

  public VersionStore(String appName, String type) {
    this.appName = appName;
    this.type = type;
    loadFromDisk();
  }

  private void loadFromDisk() {
    File versionsDir = AppDirectories.getVersionsDir(appName);
    StreamUtils.ensureDirectory(versionsDir);
    File[] list = versionsDir.listFiles(archiveFilter);
    if (list != null) {
      for (int i = 0; i < list.length; i++) {
        File archive = list[i];
        String archiveName = archive.getName();
        String version;
        // The version is the name up to the last dot, so "1.2.war" yields "1.2", and a name
        // without a dot is used whole.
        int idx = archiveName.lastIndexOf('.');
        if (idx == -1) version = archiveName;
        else version = archiveName.substring(0, idx);
        try {
          DeployMetadata liveRebel = MetadataReader.readMetadata(archive);
          RebelLog.log("Found " + liveRebel + " from " + archive);
          // Each mismatch is reported and the archive skipped; exceptions are caught per archive,
          // so one unreadable file does not stop loading the rest.
          if (liveRebel == null) {
              RebelLog.echoPrefix("Error! Found Non-LiveRebel application from disk: " + archive);
          } else if (!liveRebel.getAppName().equals(appName)) {
              RebelLog.echoPrefix("Error! Found application " + liveRebel.getAppName() + " instead of " + appName + " from disk: " + archive);
          } else if (!liveRebel.getVersion().equals(version)) {
              RebelLog.echoPrefix("Error! Found application " + appName + " " + liveRebel.getVersion() + 
                      " instead of " + version + " from disk: " + archive);
          } else {
            AppVersion v = new AppVersion(appName, type, version, archive);
            versions.put(version, v);
          }
        } catch(Exception e) {
          RebelLog.log("Could not read '" + archive + "'");
          RebelLog.error(e);
        }
      }
      if (versions.isEmpty()) {
        RebelLog.log("Found no " + appName + " versions from disk");
      } else {
        RebelLog.log("Found " + appName + " versions " + versions + " from disk");
      }
    }
  }

  public File getArchive(String version) {
    AppVersion ver = getVersion(version);
    if (ver == null) return null;
    File archive = ver.getArchive();
    // An archive that has vanished from disk drops its version from the map, so hasVersion returns
    // false afterwards.
    if (!archive.isFile()) {
      RebelLog.echoPrefix("Error! Application " + appName + " " + version +
              " archive was not found on disk any more: " + archive);
      versions.remove(version);
      return null;
    }
    return archive;
  }

  public AppVersion[] getVersions() {
    return (AppVersion[]) versions.values().toArray(new AppVersion[versions.size()]);
  }

  public AppVersion getVersion(String version) {
    return (AppVersion) versions.get(version);
  }

  public boolean hasVersion(String version) {
    return versions.containsKey(version);
  }

  /**
   * Adding an existing version replaces its map entry, and AppVersion deletes and repacks the
   * archive with the same name.
   */
  public void addVersion(String version, ApplicationSource source, DeploymentInfo info) {
    AppVersion v = new AppVersion(appName, type, version, source, info);
    versions.put(version, v);
    RebelLog.log("Registered " + appName + " " + version + " from " + source);
  }

  public void removeVersion(String version) {
    AppVersion v = getVersion(version);
    if (v == null) throw new IllegalArgumentException(
            "Unknown application '" + appName + "' version '" + version + "'.");
    v.deleteFiles();
    versions.remove(version);
    RebelLog.log("Removed " + appName + " " + version + ".");
  }
  
  /**
   * Static, so it is initialized when the class loads, before any constructor reaches
   * loadFromDisk.
   */
  private static final FilenameFilter archiveFilter = new ArchiveFilter();
}
