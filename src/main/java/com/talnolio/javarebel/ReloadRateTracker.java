package com.talnolio.javarebel;

public class ReloadRateTracker {

  /**
   * Starts at the current counter, so the first update measures from class initialization.
   */
  private volatile static int lastCounter = HeartbeatThread.counter;
  
  // Number of calls since last tick
  private volatile static int callCount = 0;
  
  // Normalized to 500 ms observation period
  private volatile static float rate = 0;
  
  // Smoothed average of the rate
  private volatile static float average = 150.0f;

  private static synchronized void updateRate() {
    int counter = HeartbeatThread.counter;
    if (counter == lastCounter) {
      return;
    }
    // Elapsed heartbeats in 500 ms units. For example, 4 ticks of 250 ms give dt = 2. The update
    // runs only after the counter changed, so dt is never zero.
    float dt = ((float) counter - lastCounter) * HeartbeatThread.HEARTBEAT_FREQUENCY_MS / 500.0f;
    // For example, 300 calls over dt = 2 give a rate of 150.
    rate = callCount / dt;
    // New rate capped at 150 with weight 0.006·dt. With average 150, rate 0 and dt 2, the result
    // is 150 / 1.012 ≈ 148.2.
    average = (average + 0.2f * 0.03f * Math.min(rate, 150.0f) * dt) / (1 + 0.2f * 0.03f * dt);
    lastCounter = counter;
    callCount = 0;
  }
  
  /**
   * Normalized rate of calls to some 500 ms period.
   * 
   * @return normalized rate of calls.
   */
  public static float getRate() {
    if (lastCounter != HeartbeatThread.counter) {
      updateRate();
    }
    return rate;
  }
  
  /**
   * Average callrate of calls.
   * 
   * @return normalized (500 ms) average rate
   */
  public static float getAverage() {
    if (lastCounter != HeartbeatThread.counter) {
      updateRate();
    }
    return average;
  }
  
  /**
   * Indicates whether the normalized average exceeds 50 calls per 500 ms.
   *
   * @return true if the average is above 50
   */
  public static boolean isHighLoad() {
    // Reads average without updating it, so the value can be stale until getRate or getAverage
    // runs.
    return average > 50.0f;
  }
  
  public static synchronized void recordCall() {
    ++callCount;
  }
}
