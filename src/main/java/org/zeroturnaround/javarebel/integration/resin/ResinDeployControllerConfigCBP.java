package org.zeroturnaround.javarebel.integration.resin;

import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;

/**
 * Registers each application file a Resin deploy controller is given.
 */
public class ResinDeployControllerConfigCBP extends ApplicationManagerCBP {
}
