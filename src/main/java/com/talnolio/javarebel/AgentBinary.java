package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.commons.io.FileUtils;

/**
 * The agent jar on disk: its version and its replacement by an update from the command center.
 */
public class AgentBinary {

  /** Specification-Version of the agent jar on disk, or null when it cannot be read. */
  public static String getVersionOnDisk() {
    File jar = AgentLocation.getAgentJar();
    if (jar == null || !jar.isFile()) return null;
    try {
      JarFile jf = new JarFile(jar);
      try {
        Manifest mf = jf.getManifest();
        return mf == null ? null : mf.getMainAttributes().getValue("Specification-Version");
      } finally {
        jf.close();
      }
    } catch (IOException e) {
      RebelLog.error(e);
      return null;
    }
  }

  /**
   * Replaces the agent jar with the given file; the running JVM keeps the old one open, so the
   * new version is used from the next start.
   */
  public static void install(File update, String version) throws Exception {
    File jar = AgentLocation.getAgentJar();
    if (jar == null) throw new IllegalStateException("Agent jar not found");
    File tmp = new File(jar.getPath() + ".new");
    FileUtils.copyFile(update, tmp);
    if (!tmp.renameTo(jar)) {
      FileUtils.deleteQuietly(tmp);
      throw new IOException("Could not replace '" + jar + "' with version " + version);
    }
    RebelLog.log("Installed " + ProductInfo.getProductName() + " " + version + " to '" + jar + "'");
  }
}
