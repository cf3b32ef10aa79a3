/*
 * Stand-in for OC4J's EJB package deployment (com.evermind.server.ejb.EJBPackageDeployment),
 * which no registry serves. Only what EJBPackageDeploymentCBP patches: a constructor given the
 * package's file, which the patch registers as an application.
 */
package com.evermind.server.ejb;

import java.io.File;

public class EJBPackageDeployment {

  private final File path;

  public EJBPackageDeployment(String name, File path) {
    this.path = path;
  }
}
