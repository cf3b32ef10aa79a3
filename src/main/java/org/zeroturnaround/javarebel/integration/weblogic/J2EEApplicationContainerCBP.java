package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;

/**
 * Registers each application file the WebLogic application container is given.
 */
public class J2EEApplicationContainerCBP extends ApplicationManagerCBP {
}
