package org.zeroturnaround.javarebel.integration.glassfish;

/**
 * Registers each application file the GlassFish EAR handler handles.
 */
public class EarHandlerCBP extends ApplicationManagerCBP {
}
