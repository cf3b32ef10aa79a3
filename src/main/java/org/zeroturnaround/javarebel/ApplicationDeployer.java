/*
 * Declares deploying an application file and undeploying it, each with a flag telling whether that
 * operation is supported.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ApplicationDeployer {

  public boolean isDeploySupported();
  public boolean isUndeploySupported();

  public void deploy(File applicationFile) throws Exception;
  public void undeploy() throws Exception;

}
