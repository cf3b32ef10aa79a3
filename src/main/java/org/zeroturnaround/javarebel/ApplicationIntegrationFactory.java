package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ApplicationIntegrationImpl;

/**
 * Gives the application registration of the SDK.
 */
public class ApplicationIntegrationFactory {

  private static final ApplicationIntegration instance = new ApplicationIntegrationImpl();

  public static ApplicationIntegration getInstance() {
    return instance;
  }
}
