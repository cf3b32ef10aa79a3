package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.javarebel.integration.glassfish.ApplicationManagerCBP;

/**
 * Registers each application file the WebLogic persistence utilities are given.
 */
public class PersistenceUtilsCBP extends ApplicationManagerCBP {
}
