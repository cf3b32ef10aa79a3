/*
 * Counts requests running in one context through listener callbacks and lets a thread wait, up to
 * a timeout, until the count reaches zero.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestListener;

class RequestCounter implements RequestListener {

  private volatile int runningRequests = 0;
  
  /**
   * Always returns false and keeps no state.
   */
  public boolean rawRequest(Object rawRequest, Object rawResponse) {
    return false;
  }

  public synchronized void beforeRequest() {
    runningRequests++;
  }

  /**
   * Waiters in awaitNoRequests are woken only when the count drops to zero.
   */
  public synchronized void requestFinally() {
    runningRequests--;
    if (runningRequests == 0) {
      notifyAll();
    }
  }
  
  /**
   * Returns true at once when idle. Otherwise it waits in slices until the deadline and rechecks
   * after each wake, since wait may return early; interrupts are swallowed. Remaining is checked
   * to be positive because wait(0) would block indefinitely. With timeout 500 and the last request
   * ending at 200 ms, it returns true after about 200 ms; if requests are still running at 500 ms,
   * it returns false, and a timeout of 0 returns false at once.
   */
  public synchronized boolean awaitNoRequests(long timeout) {
    if (runningRequests == 0) {
      RequestCountUtil.logger.log("No running requests (did not wait).");
      return true;
    }
    RequestCountUtil.logger.log("Waiting until no running requests (current count: " + runningRequests + ", timeout: " + timeout + " ms)...");
    long t1 = System.currentTimeMillis();
    long deadline = t1 + timeout;
    for (;;) {
      try {
        long remaining = deadline - System.currentTimeMillis();
        if (remaining > 0) {
          wait(remaining);
        }
      } catch (InterruptedException expected) {
      }
      if (runningRequests == 0) {
        long t2 = System.currentTimeMillis();
        RequestCountUtil.logger.log("No running requests (waited for " + (t2-t1) + " ms).");
        return true;
      }
      if (System.currentTimeMillis() >= deadline) {
        RequestCountUtil.logger.log(runningRequests + " requests still running (timeout reached).");
        return false; // Timeout reached
      }
    }
  }

}
