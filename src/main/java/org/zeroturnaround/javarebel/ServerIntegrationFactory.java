package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ServerIntegrationImpl;

/**
 * Gives the server registration of the SDK.
 */
public class ServerIntegrationFactory {

  private static final ServerIntegration instance = new ServerIntegrationImpl();

  public static ServerIntegration getInstance() {
    return instance;
  }
}
