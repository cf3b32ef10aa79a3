/*
 * Callback used by ServerIntegrationImpl when a deployer is set for the default server.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ServerDeployer;

public interface ServerListener {
  void onDeployerSet(ServerDeployer deployer);
}
