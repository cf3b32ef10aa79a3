package com.talnolio.javarebel;

/**
 * Facts about the running agent that the command center is told.
 */
public class RebelEnvironment {
  public static long getJvmStartTime() {
    return ProductInfo.getStartTime();
  }

  /** True when the agent jar on disk holds another version than the running one (an installed update). */
  public static boolean hasVersionOnDisk() {
    String onDisk = AgentManager.getAgentVersion();
    return onDisk != null && !onDisk.equals(BuildInfo.version);
  }

  public static String getProductName() {
    return ProductInfo.getProductName();
  }

  /** Rolled logs are listed by the LogManager; otherwise only the current log file is offered. */
  public static boolean usesLogService() {
    return ProductInfo.isLogRoll();
  }
}
