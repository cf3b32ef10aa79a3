package com.talnolio.javarebel;

/**
 * The log file this JVM writes to, with the header of this run.
 */
public class CurrentLogFile {

  private static final LogHeader header = new LogHeader();

  public static LogFile get() {
    return new LogFile(RebelLog.getLogFile(), header);
  }
}
