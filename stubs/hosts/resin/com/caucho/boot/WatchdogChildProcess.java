/*
 * Stand-in for Resin's com.caucho.boot.WatchdogChildProcess, which no registry serves. Only what
 * WatchdogProcessCBP patches: the ProcessBuilder start of the forked server JVM.
 */
package com.caucho.boot;

import java.io.IOException;
import java.util.List;

public class WatchdogChildProcess {

  /** Starts the server JVM with the command and returns the command it was started with. */
  public List<String> startServer(List<String> command) throws IOException, InterruptedException {
    ProcessBuilder builder = new ProcessBuilder();
    builder.command(command);
    builder.start().waitFor();
    return builder.command();
  }
}
