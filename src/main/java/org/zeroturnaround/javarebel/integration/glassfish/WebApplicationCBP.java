package org.zeroturnaround.javarebel.integration.glassfish;

/**
 * Registers each application file the GlassFish web application is given.
 */
public class WebApplicationCBP extends ApplicationManagerCBP {
}
