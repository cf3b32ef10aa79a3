/*
 * Daemon thread that writes a profiling and statistics report to RebelLog every 5 seconds, reading
 * counters from StopWatchFactory, NameHash and ReloadRateTracker. Before each report it sets the
 * profile root's time to the nanoseconds elapsed since StopWatchFactory.startTime, so the root
 * covers the whole run so far. The tree view then comes from ProfileNode.formatNode and the flat
 * view from buildReport. The loop never ends on its own; as a daemon, the thread ends with the
 * JVM.
 */
package com.talnolio.javarebel;

final class StatsLogger extends Thread {
  StatsLogger() {
    // The report must not keep the JVM from exiting.
    setDaemon(true);
  }

  public void run() {
    // An interrupt only cuts the current sleep short; the report is still written and the loop
    // goes on.
    for (; ;) {
      try {
        Thread.sleep(5000L);
      } catch (InterruptedException e) {
      }
      // Refreshed before both views, so the flat report's root self time is this elapsed total
      // minus the time of its direct children.
      StopWatchFactory.rootNode.time = System.nanoTime() - StopWatchFactory.startTime;
      RebelLog.log("===========================================================");
      RebelLog.log("=======================  Methods  =========================");
      RebelLog.log(StopWatchFactory.rootNode.formatNode(0));
      RebelLog.log("====================  Methods (flat) ======================");
      RebelLog.log(StopWatchFactory.rootNode.buildReport());
      RebelLog.log("=======================  Memory   =========================");
      // Each value is read when its line is logged, not taken as one snapshot, so figures within a
      // single report can come from different moments.
      RebelLog.log("Rebel Constant Pool Length: " + NameHash.count());
      RebelLog.log("Rebel Constant Pool Memory Use: " + NameHash.estimatedBytes());
      RebelLog.log("Original Classes: " + StopWatchFactory.otherCount);
      RebelLog.log("Original Class Memory Use: " + StopWatchFactory.otherBytes);
      RebelLog.log("Instrumented Classes: " + StopWatchFactory.rebelCount);
      RebelLog.log("Instrumented Class Original Use: " + StopWatchFactory.instrumentedOriginalBytes);
      RebelLog.log("Instrumented Class Processed Use: " + StopWatchFactory.rebelBytes);
      RebelLog.log("Overhead Classes: " + StopWatchFactory.instrumentCount);
      RebelLog.log("Overhead Class Memory Use: " + StopWatchFactory.instrumentBytes);
      RebelLog.log("======================  Resource   ========================");
      RebelLog.log("Resource requests original: " + StopWatchFactory.loadCount);
      RebelLog.log("Resource requests overhead: " + StopWatchFactory.missCount);
      // The totals and percentages are computed by StopWatchFactory methods; this code only
      // appends the "%" sign.
      RebelLog.log("Resource requests total: " + StopWatchFactory.totalRequests());
      RebelLog.log("Resource requests cached: " + StopWatchFactory.hitCount);
      RebelLog.log("Resource requests cache hit ratio: " + StopWatchFactory.hitRate() + "%");
      RebelLog.log("Dir requests total: " + StopWatchFactory.totalLoads);
      RebelLog.log("Dir requests cached: " + StopWatchFactory.loadedBytes);
      RebelLog.log("Dir requests cache hit ratio: " + StopWatchFactory.missRate() + "%");
      RebelLog.log("=====================  Reflection   =======================");
      RebelLog.log("Method reflection calls: " + StopWatchFactory.writeCount);
      RebelLog.log("Method reflection cached: " + StopWatchFactory.writeSuccessRate() + "%");
      RebelLog.log("Field reflection calls: " + StopWatchFactory.readCount);
      RebelLog.log("Field reflection cached: " + StopWatchFactory.readSuccessRate() + "%");
      RebelLog.log("Constructor reflection calls: " + StopWatchFactory.lookupCount);
      RebelLog.log("Constructor reflection cached: " + StopWatchFactory.lookupMissRate() + "%");
      RebelLog.log("=====================  Trans   =======================");
      RebelLog.log("Lookups: " + StopWatchFactory.totalBytes);
      RebelLog.log("Lookups cached: " + StopWatchFactory.loadRate() + "%");
      RebelLog.log("======================  Load   ========================");
      // The current and average load figures come from ReloadRateTracker.
      RebelLog.log("Current load: " + ReloadRateTracker.getRate());
      RebelLog.log("Average load: " + ReloadRateTracker.getAverage());
      RebelLog.log("===========================================================");
    }
  }
}
