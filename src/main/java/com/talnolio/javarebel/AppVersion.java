/*
 * Represents one stored version of an application: an archive under the application's versions
 * directory plus a sibling ".info" properties file that holds its DeploymentInfo. One constructor
 * reopens an archive already on disk. The other packs an ApplicationSource into a fresh archive
 * and writes the info file at once. The checksum is computed lazily from the unpacked archive and
 * cached in the info file.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class AppVersion {
  private final String appName;
  private final String type;
  private final String version;
  private final File archive;
  private final File infoFile;
  private final DeploymentInfo info;

  /**
   * Reopens an archive found on disk; the info file path is derived from the archive path, so
   * archive must be assigned before computeInfoFile runs.
   */
  public AppVersion(String appName, String type, String version, File archive) throws IOException {
    this.appName = appName;
    this.type = type;
    this.version = version;
    this.archive = archive;
    this.infoFile = computeInfoFile();
    this.info = new DeploymentInfo(PropertiesFiles.loadProperties(infoFile));
  }

  public AppVersion(String appName, String type, String version, ApplicationSource source, DeploymentInfo info) {
    this.appName = appName;
    this.type = type;
    this.version = version;
    // find a new archive name, delete old file
    String filename = version + '.' + type.toLowerCase();
    // For version "1.2" and type "WAR" this gives "1.2.war", with its info stored beside it as
    // "1.2.war.info"; an existing archive with the same name is deleted and replaced.
    this.archive = new File(AppDirectories.getVersionsDir(appName), filename);
    if (archive.exists() && !archive.delete()) throw new IllegalStateException(
            "Could not delete '" + archive + "'");
    // save version to disk
    source.packTo(archive);
    infoFile = computeInfoFile();
    // store the given deployment info
    if (info != null) {
      this.info = info;
      saveInfo();
    } else {
      // lazy deployment info; the empty file lets the version be loaded again after a restart
      this.info = new DeploymentInfo();
      saveInfo();
    }
  }
  
  public String getVersion() {
    return version;
  }

  public File getArchive() {
    return archive;
  }

  private File computeInfoFile() {
    return new File(getArchive().getPath() + ".info");
  }

  public DeploymentInfo getInfo() {
    return info;
  }

  /**
   * Computes the checksum only on the first request, then persists it so later calls and restarts
   * reuse the stored value instead of unpacking again.
   */
  public String getChecksum() {
    if (info.getChecksum() == null) {
      info.setChecksum(computeChecksum());
      saveInfo();
    }
    return info.getChecksum();
  }
  
  private String computeChecksum() {
    // compute deployment checksum
    ApplicationSource source = SourceUtils.createSource(getArchive(), type);
    File temp = TempFiles.tempFileFor(appName + "-" + version);
    try {
      source.unpackTo(temp);
      // compute unpacked checksum
      return Checksum.computeChecksum(temp);
    } finally {
      // cleanup temp dir
      FileUtil.deleteQuietly(temp);
    }
  }

  private void saveInfo() {
    PropertiesFiles.storeProperties(info.toProperties(), infoFile);
  }

  public void deleteFiles() {
    // remove physical archive
    if (archive.exists() && !archive.delete()) throw new RuntimeException(
        "Could not delete file '" + archive + "'.");
    // remove deployment info
    if (infoFile.exists() && !infoFile.delete()) throw new RuntimeException(
        "Could not delete file '" + infoFile + "'.");
  }
}
