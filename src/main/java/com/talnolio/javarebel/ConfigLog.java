package com.talnolio.javarebel;

/**
 * Records which configuration files, plugins and classes took part, as trace lines of the log.
 */
public class ConfigLog {

  public static void record(String item) {
    if (RebelLog.isTraceEnabled()) {
      RebelLog.trace(item);
    }
  }

}
