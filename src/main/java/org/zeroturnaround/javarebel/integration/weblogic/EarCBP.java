package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;

/**
 * Registers each application file the WebLogic EAR is given.
 */
public class EarCBP extends ApplicationManagerCBP {
}
