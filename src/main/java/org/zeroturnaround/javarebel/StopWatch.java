package org.zeroturnaround.javarebel;

/**
 * A running timer from {@link Logger#createStopWatch(String)}.
 */
public interface StopWatch {

  void stop();
}
