package com.talnolio.javarebel;

import java.io.File;

/**
 * A deployed form of an application version (archive or directory) that can be archived and
 * unpacked.
 */
public abstract class ApplicationSource {

  public abstract void packTo(File archive);

  public abstract void unpackTo(File dir);

  public abstract String getLocation();

  /** Checksum of the unpacked files, as Checksum computes it for a working directory. */
  public String computeChecksum() {
    File temp = TempFiles.tempFileFor("checksum");
    try {
      unpackTo(temp);
      return Checksum.computeChecksum(temp);
    } finally {
      FileUtil.deleteQuietly(temp);
    }
  }
}
