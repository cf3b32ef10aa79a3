/*
 * Reports redeploy statistics: a per-redeploy duration from ProductInfo, and redeploy counts and
 * history span from UsageStatsThread.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Statistics;

public class StatisticsImpl implements Statistics {

  /**
   * Read once per instance; a value of -1 selects the fixed value 146.
   */
  private final float redeployLength = ProductInfo.getStatsTime() == -1 ? 146f : ProductInfo.getStatsTime();

  public float redeployLengthInSeconds() {
    return redeployLength;
  }

  public int historyLengthInDays() {
    return UsageStatsThread.getSpanDays();
  }

  public int redeployCountLast30Days() {
    return UsageStatsThread.getRecentCount();
  }

  public int redeployCountLast365Days() {
    return UsageStatsThread.getYearCount();
  }
}
