package com.talnolio.javarebel;

final class StatsLogger extends Thread {
  public void run() {
    for (; ;) {
      try {
        Thread.sleep(5000L);
      } catch (InterruptedException e) {
      }
      StopWatchFactory.rootNode.time = System.nanoTime() - StopWatchFactory.startTime;
      RebelLog.log("===========================================================");
      RebelLog.log("=======================  Methods  =========================");
      RebelLog.log(StopWatchFactory.rootNode.formatNode(0));
      RebelLog.log("====================  Methods (flat) ======================");
      RebelLog.log(StopWatchFactory.rootNode.buildReport());
      RebelLog.log("=======================  Memory   =========================");
      RebelLog.log("Rebel Constant Pool Length: " + NameHash.count());
      RebelLog.log("Rebel Constant Pool Memory Use: " + NameHash.estimatedBytes());
      RebelLog.log("Original Classes: " + StopWatchFactory.originalClassCount);
      RebelLog.log("Original Class Memory Use: " + StopWatchFactory.originalClassBytes);
      RebelLog.log("Instrumented Classes: " + StopWatchFactory.instrumentedClassCount);
      RebelLog.log("Instrumented Class Original Use: " + StopWatchFactory.instrumentedOriginalBytes);
      RebelLog.log("Instrumented Class Processed Use: " + StopWatchFactory.instrumentedProcessedBytes);
      RebelLog.log("Overhead Classes: " + StopWatchFactory.overheadClassCount);
      RebelLog.log("Overhead Class Memory Use: " + StopWatchFactory.overheadClassBytes);
      RebelLog.log("======================  Resource   ========================");
      RebelLog.log("Resource requests original: " + StopWatchFactory.loadCount);
      RebelLog.log("Resource requests overhead: " + StopWatchFactory.missCount);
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
      RebelLog.log("Current load: " + ReloadRateTracker.getRate());
      RebelLog.log("Average load: " + ReloadRateTracker.getAverage());
      RebelLog.log("===========================================================");
    }
  }
}
