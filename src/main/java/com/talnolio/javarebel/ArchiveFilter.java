package com.talnolio.javarebel;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts archive files where file extension is jar, war or ear.
 */
final class ArchiveFilter implements FilenameFilter {
  public boolean accept(File dir, String name) {
    // The check is case-insensitive, so "app.War" is accepted. Only the name is checked.
    String ext = StringUtil.substringAfterLast(name, ".").toUpperCase();
    return "JAR".equals(ext) || "WAR".equals(ext) || "EAR".equals(ext);
  }
}
