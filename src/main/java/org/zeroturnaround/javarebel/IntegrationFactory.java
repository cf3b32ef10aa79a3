package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKIntegrationImpl;

/**
 * Gives the agent's integration registry. Code that integrations compile into host classes names
 * this class, so it stays loadable from the boot class path.
 */
public class IntegrationFactory {

  private static final Integration instance = new SDKIntegrationImpl();

  public static Integration getInstance() {
    return instance;
  }
}
