package org.zeroturnaround.javarebel.integration.resin;

/**
 * Passes the agent on to the watchdog JVM the Resin client starts.
 */
public class WatchdogClientCBP extends WatchdogProcessCBP {
}
