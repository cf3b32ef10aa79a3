package org.zeroturnaround.javarebel.integration.resin;

/**
 * Passes the agent on to the JVMs the Resin watchdog starts.
 */
public class ResinWatchdogCBP extends WatchdogProcessCBP {
}
