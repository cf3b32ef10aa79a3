package org.zeroturnaround.javarebel;

/**
 * The agent's log as seen by integrations and plugins. Get one from {@link LoggerFactory#getInstance()}.
 */
public interface Logger {

  boolean isEnabled();

  void echo(String str);

  void echoPrefix(String str);

  void echo();

  void error(Throwable th);

  void errorEcho(Throwable th);

  void log(String str);

  StopWatch createStopWatch(String str);

  void trace(String str);

  boolean isTraceEnabled();

  void errorTrace(Throwable th);

  Logger prefix(String str);

  Logger productPrefix(String str);
}
