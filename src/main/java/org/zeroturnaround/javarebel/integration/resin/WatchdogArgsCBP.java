package org.zeroturnaround.javarebel.integration.resin;

/**
 * Passes the agent on to the JVMs started from the Resin watchdog arguments and manager.
 */
public class WatchdogArgsCBP extends WatchdogProcessCBP {
}
