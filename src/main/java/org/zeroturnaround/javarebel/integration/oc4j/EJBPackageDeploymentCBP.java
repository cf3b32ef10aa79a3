package org.zeroturnaround.javarebel.integration.oc4j;

import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;

/**
 * Registers each application file the OC4J EJB package deployment is given.
 */
public class EJBPackageDeploymentCBP extends ApplicationManagerCBP {
}
