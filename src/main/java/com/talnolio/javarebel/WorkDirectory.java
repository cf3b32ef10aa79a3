/*
 * Picks the agent's working directory at class initialization, cleans or creates it, and creates
 * the application data directory inside it. The directory sits beside the agent JAR, or under
 * java.io.tmpdir when there is no agent JAR. When work directories are enabled, an old temp
 * directory is moved to the work name. The result is fixed in appDataDir, which
 * isInAppDataDirectory compares paths against.
 */
package com.talnolio.javarebel;

import java.io.File;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Work directory for agent data.
 */
public class WorkDirectory {
  private final static Logger log = LoggerFactory.getInstance();

  private static final String tempDirName = FeatureFlags.getAgentBaseName() + "-temp";
  private static final String workDirName = FeatureFlags.getAgentBaseName() + "-work";

  private static File resolveDirectory() {
    File agentFile = AgentLocation.getAgentJar();
    File unpackDir;
    if (agentFile != null) {
      File agentDir = agentFile.getParentFile();
      unpackDir = new File(agentDir, tempDirName);
      if (ConfigChecks.useWorkDirectory()) {
        File workDir = new File(agentDir, workDirName);
        // If there is no temp directory, the work directory is used directly, and if renaming
        // fails the temp directory stays in use.
        if (!unpackDir.exists() || renameDirectory(unpackDir, workDir)) {
          unpackDir = workDir;
        }
      }
    } else {
      unpackDir = new File(System.getProperty("java.io.tmpdir"), workDirName);
    }

    try {
      // On failure the error is logged and the uncanonical path is kept.
      unpackDir = unpackDir.getCanonicalFile();
    } catch (Throwable e) {
    	log.error(e);
    }

    prepareDirectory(unpackDir);
    return unpackDir;
  }

  private static boolean renameDirectory(File temp, File work) {
    boolean renamed = temp.renameTo(work);
    if (renamed) {
      log.log("Renamed " + temp + " as " + work);
    } else {
      log.log("Could not rename " + temp + " as " + work);
    }
    return renamed;
  }

  private static void prepareDirectory(File dir) {
    if (dir.exists()) {
      try {
        // Each entry with an eight-character name is passed to FileUtil.delete, and cleanup errors
        // are logged, not thrown.
        File[] tempDirs = dir.listFiles(new EightCharNameFilter());
        if (tempDirs != null) {
          for (int i = 0; i < tempDirs.length; i++) {
            FileUtil.delete(tempDirs[i]);
          }
        }
      } catch (Exception e) {
        log.log("Could not clean up:");
        log.error(e);
      }
    } else {
      if (!dir.mkdirs()) {
        throw new IllegalStateException("Could not create directory '" + dir + "'.");
      }
    }
  }

  /**
   * Declared after the name fields, which static initialization must set first.
   */
  private static final File appDataDir = createAppDataDirectory();

  private static File createAppDataDirectory() {
    File dir = new File(resolveDirectory(), PathConstants.APP_DATA_DIR_NAME);
    if (!dir.exists()) {
      // mkdir is enough here because prepareDirectory has already made the parent.
      if (!dir.mkdir()) {
        throw new IllegalStateException("Could not create directory '" + dir + "'.");
      }
    }
    log.log("Using application data directory '" + dir + "'.");
    return dir;
  }

  public static File getAppDataDirectory() {
    return appDataDir;
  }

  public static boolean isInAppDataDirectory(File file) {
    if (file == null) return false;
    String fileName = file.getPath();
    String appDataDirName = appDataDir.getPath();
   
    if (fileName.startsWith(appDataDirName)) return true;

    try {
      // Falls back to the canonical path when the raw path does not match, since appDataDir is
      // built from a canonical parent.
      return file.getCanonicalPath().startsWith(appDataDirName);
    } catch (Throwable e) {
    	log.error(e);
    }

    return false;
  }

}
