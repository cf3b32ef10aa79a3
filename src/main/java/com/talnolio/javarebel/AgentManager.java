/*
 * Drives class preloading and caching for the agent JAR, and swaps that JAR for a new one while
 * keeping a backup copy. preloadAgentClasses walks the JAR once with an AgentClassPreloader, logs
 * its counters and passes the cached bytes to AgentClassCache. replaceAgent backs up the current
 * JAR before overwriting it and then records the new version, and removeBackup deletes that copy.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Responsible for agent classes and JAR.
 */
public class AgentManager {
  static final Logger log = LoggerFactory.getInstance();

  private static final File agentFile = AgentLocation.getAgentJar();

  public static void preloadAgentClasses() {
    boolean v = FeatureFlags.isPreloadAgentClasses();
    boolean w = FeatureFlags.isCacheAgentClasses();
    // With both flags off the JAR is never walked.
    if (!v && !w) {
      return;
    }
    
    AgentClassPreloader preloader = new AgentClassPreloader();
    // The preloader implements both visitor interfaces, so the cast picks which walk overload
    // runs.
    if (w) {
      JarWalker.walk(agentFile, (JarEntryVisitor) preloader);
    } else {
      JarWalker.walk(agentFile, (JarStreamVisitor) preloader);
    }

    if (v) {
      log.log("Preloaded " + preloader.loaded + " agent classes, " + preloader.failed + " failed.");
    }
    if (w) {
      log.log("Cached " + preloader.classBytes.size() + " public agent classes, size in memory: "
          + preloader.cachedSize + " bytes.");
      AgentClassCache.setPublicClassBytes(preloader.classBytes);
    }
  }

  static boolean isJavaRebelClass(String className) {
    return className.startsWith("org.zeroturnaround.javarebel");
  }

  /**
   * Must stay below agentFile because static fields initialize in order, and agentFile would still
   * be null here otherwise.
   */
  private static final File backupFile = new File(
      agentFile.getParent(), FeatureFlags.getAgentBaseName() + "-backup.jar");

  private static volatile String agentVersion = DefaultVersion.VERSION;

  /**
   * Replaces existing agent with the new one.
   * Creates a backup if necessary.
   */
  public static void replaceAgent(File newAgentFile, String version) {
    if (!FeatureFlags.isAgentUpdateEnabled()) {
      throw new IllegalStateException("Updating agent is disabled.");
    }

    // A backup is made only when none exists, so repeated replacements keep the first copied JAR.
    if (!backupFile.isFile() && !backupAgent()) {
      throw new IllegalStateException("Could not backup agent.");
    }

    log.log("Replacing " + agentFile + " with " + newAgentFile);
    try {
      FileUtil.copyFile(newAgentFile, agentFile, false);
    } catch (IOException e) {
      throw new RuntimeException("Could not replace agent JAR with new version.", e);
    }
    // Reached only after the copy succeeds, so a failed copy leaves the old version reported.
    agentVersion = version;
  }

  private static boolean backupAgent() {
    try {
      FileUtil.copyFile(agentFile, backupFile, false);
    } catch (IOException e) {
      log.log("Could not backup agent JAR:");
      log.error(e);
      return false;
    }
    log.log("Backup created of Agent JAR.");
    return true;
  }

  public static void removeBackup() {
    if (!FeatureFlags.isAgentUpdateEnabled()) return;
    if (backupFile.exists()) {
      if (backupFile.delete()) {
        log.log("Removed backup '" + backupFile + "'.");
      } else {
        log.log("Could not delete '" + backupFile + "'.");
      }
    }
  }

  public static String getAgentVersion() {
    return agentVersion;
  }

}
