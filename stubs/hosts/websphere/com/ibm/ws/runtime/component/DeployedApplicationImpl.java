/*
 * Stand-in for WebSphere's deployed application component
 * (com.ibm.ws.runtime.component.DeployedApplicationImpl), which no registry serves. Only the
 * members DeployedApplicationImplCBP patches: the system-application flag, the binaries location
 * and start().
 */
package com.ibm.ws.runtime.component;

public class DeployedApplicationImpl {

  private final boolean isSystemApp;
  private final String binariesURL;
  private boolean started;

  public DeployedApplicationImpl(String binariesURL, boolean isSystemApp) {
    this.binariesURL = binariesURL;
    this.isSystemApp = isSystemApp;
  }

  public void start() {
    started = true;
  }

  public boolean isStarted() {
    return started;
  }
}
