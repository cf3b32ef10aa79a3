package com.talnolio.javarebel;

import java.io.File;

/**
 * Where managed applications are kept: {@code <app-data>/applications/<id>/} with
 * application.info, work/ (the live files), versions/ (archives), prepare/ and backup/ (a version
 * switch in progress) and jars/ (WEB-INF/lib jars with their own liverebel.xml).
 */
public class AppDirectories {

  public static File getBaseDir() {
    return new File(WorkDirectory.getAppDataDirectory(), "applications");
  }

  public static File getAppDir(String id) {
    return new File(getBaseDir(), id);
  }

  public static File getApplicationInfoFile(String id) {
    return new File(getAppDir(id), "application.info");
  }

  public static File getWorkDir(String id) {
    return new File(getAppDir(id), "work");
  }

  public static File getVersionsDir(String id) {
    return new File(getAppDir(id), "versions");
  }

  public static File getPrepareDir(String id) {
    return new File(getAppDir(id), "prepare");
  }

  public static File getBackupDir(String id) {
    return new File(getAppDir(id), "backup");
  }

  /** Jars of the application defaultGroup, or of the application specificGroup when given. */
  public static File getJarsDir(String defaultGroup, String specificGroup) {
    return new File(getAppDir(specificGroup != null ? specificGroup : defaultGroup), "jars");
  }
}
