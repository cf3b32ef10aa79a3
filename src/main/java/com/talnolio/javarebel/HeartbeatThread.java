package com.talnolio.javarebel;

/**
 * Daemon thread that increments a shared counter once per interval.
 */
public class HeartbeatThread extends Thread {

  /** Sleep interval between counter increments, in milliseconds */
  public static final long HEARTBEAT_FREQUENCY_MS = ProductInfo.getHeartbeatFrequency();

  /** Incremented once per interval */
  public static volatile int counter = 1;

  /**
   * Creates the heartbeat thread as a daemon.
   */
  public HeartbeatThread() {
    /* mark it as daemon */
    setDaemon(true);
  }

  /** {@inheritDoc} */
  public void run() {
    /* main loop of heartbeat */
    for (;;) {
      try {
        Thread.sleep(HEARTBEAT_FREQUENCY_MS);
      } catch (InterruptedException ie) {
        // The loop has no other exit, so an interrupt ends the thread through this exception.
        throw new RuntimeException(ie);
      }

      // The value wraps to negative after Integer.MAX_VALUE.
      counter++;
    }
  }

}
