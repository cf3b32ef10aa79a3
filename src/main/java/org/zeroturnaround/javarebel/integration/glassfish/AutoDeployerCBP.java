package org.zeroturnaround.javarebel.integration.glassfish;

/**
 * Registers each application file the GlassFish auto-deployer handles.
 */
public class AutoDeployerCBP extends ApplicationManagerCBP {
}
