package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKLoggerImpl;

/**
 * Gives the agent's log. Code that integrations compile into host classes names this class, so it
 * stays loadable from the boot class path.
 */
public class LoggerFactory {

  private static final Logger instance = new SDKLoggerImpl();

  public static Logger getInstance() {
    return instance;
  }
}
