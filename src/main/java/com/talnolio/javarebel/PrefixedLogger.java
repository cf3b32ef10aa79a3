package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.StopWatch;

/**
 * Puts a prefix before every message text. A product prefix "X" is written as "<product>-X: ".
 */
public class PrefixedLogger implements Logger {

  private final Logger logger;
  private final String prefix;
  private final boolean productPrefix;

  public PrefixedLogger(Logger logger, String prefix, boolean productPrefix) {
    this.logger = logger;
    this.prefix = prefix;
    this.productPrefix = productPrefix;
  }

  private String text(String str) {
    if (productPrefix) return ProductInfo.getProductName() + "-" + prefix + ": " + str;
    return prefix + str;
  }

  public boolean isEnabled() {
    return logger.isEnabled();
  }

  public void echo(String str) {
    logger.echo(text(str));
  }

  public void echoPrefix(String str) {
    if (productPrefix) logger.echo(text(str));
    else logger.echoPrefix(text(str));
  }

  public void echo() {
    logger.echo();
  }

  public void error(Throwable th) {
    logger.error(th);
  }

  public void errorEcho(Throwable th) {
    logger.errorEcho(th);
  }

  public void log(String str) {
    logger.log(text(str));
  }

  public StopWatch createStopWatch(String str) {
    return logger.createStopWatch(str);
  }

  public void trace(String str) {
    logger.trace(text(str));
  }

  public boolean isTraceEnabled() {
    return logger.isTraceEnabled();
  }

  public void errorTrace(Throwable th) {
    logger.errorTrace(th);
  }

  public Logger prefix(String str) {
    return new PrefixedLogger(this, str, false);
  }

  public Logger productPrefix(String str) {
    return new PrefixedLogger(this, str, true);
  }
}
