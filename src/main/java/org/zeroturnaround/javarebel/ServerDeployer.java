/*
 * Declares deploying an application file under a path, with a support flag.
 */
package org.zeroturnaround.javarebel;

import java.io.File;

public interface ServerDeployer {

  public boolean isDeploySupported();
  public void deploy(String path, File applicationFile) throws Exception;

}
