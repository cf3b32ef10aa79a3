package com.talnolio.javarebel;

import java.io.InputStream;

/**
 * Reads the output of a running process in a background thread and destroys the process afterwards.
 * Waiting for the output may time out.
 */
class ProcessOutputReader extends Thread {

  private final Process process;
  private final String description;

  /**
   * Written by the reader thread and read by awaitOutput under this object's monitor. done is set
   * last, inside the lock, so a waiter that sees done also sees output or error.
   */
  boolean done;
  String output;
  Throwable error;

  ProcessOutputReader(Process process, String description) {
    this.process = process;
    this.description = description;
  }

  public void run() {
    try {
      InputStream in = process.getInputStream();
      try {
        output = new String(StreamUtil.readFully(in));
      } finally {
        StreamUtil.close(in);
        // Destroy and waitFor run even when reading fails. An interrupt from awaitOutput can make
        // waitFor throw, and that lands in error.
        process.destroy();
        process.waitFor();
      }
    } catch (Throwable ex) {
      this.error = ex;
    } finally {
      synchronized (this) { done = true; notifyAll(); }
    }
  }

  synchronized String awaitOutput(long timeout) throws Throwable {
    long start = System.currentTimeMillis();
    // Remaining time is recomputed after every wake, because wait can return early.
    for (long end = start + timeout, time = end - System.currentTimeMillis(); ; time = end - System.currentTimeMillis()) {
      if (done) {
        long elapsed = System.currentTimeMillis() - start;
        CommandExecutor.log.trace("Executed " + this.description + " in " + elapsed + " ms");
        if (error != null) {
          throw error;
        } else {
          return output;
        }
      }
      // wait(0) would block without limit, so no time left counts as timed out
      if (time <= 0) {
        CommandExecutor.log.log("Executing " + this.description + " timed out (" + timeout + " ms)");
        // On timeout the caller gets null, the process is destroyed and the reader thread is
        // interrupted.
        process.destroy();
        interrupt();
        return null;
      }
      CommandExecutor.log.trace("Waiting for " + time + " ms");
      wait(time);
    }
  }
}
