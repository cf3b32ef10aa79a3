/*
 * Keeps the current ServerDeployer in a static volatile field, starting from a no-op deployer.
 * Loading the class creates one instance, which takes the server integration's default deployer if
 * there is one and registers itself as a server listener. Each later onDeployerSet replaces the
 * deployer and fires a server update.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ServerDeployer;

public class ServerDeployerHolder implements ServerListener {
  
  private static volatile ServerDeployer deployer = NoOpServerDeployer.instance;
  
  public static ServerDeployer getDeployer() {
    return deployer;
  }

  static {
    // Makes sure to initialize deployer when class is loaded
    new ServerDeployerHolder();
  }

  private ServerDeployerHolder() {
    ServerDeployer deployer = ServerIntegrationImpl.getDefaultDeployer();
    if (deployer != null) {
      ServerDeployerHolder.deployer = deployer;
    }
    ServerIntegrationImpl.addServerListener(this);
  }
  
  public void onDeployerSet(ServerDeployer deployer) {
    ServerDeployerHolder.deployer = deployer;
    EventDispatcher.fireServerUpdate();
  }
}
