package org.zeroturnaround.javarebel;

/**
 * Reload activity counted by the agent.
 */
public interface Statistics {
  float redeployLengthInSeconds();

  int historyLengthInDays();

  int redeployCountLast30Days();

  int redeployCountLast365Days();
}
