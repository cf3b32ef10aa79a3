/*
 * Callback for per-context events from ServerIntegrationImpl: a full URL was added, or an
 * application deployer was set.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ApplicationDeployer;

public interface ApplicationListener {
  void onUrlAdded(String url);

  void onDeployerSet(ApplicationDeployer deployer);
}
