package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class CommandExecutor {

  static final Logger log = LoggerFactory.getInstance();

  /**
   * Executes a command and returns the output of that command.
   * @throws Throwable if there is a problem executing the command
   */
  public static String execute(String command) throws Throwable {
    log.log("Executing " + command);
    // Runtime.exec(String) splits the command on whitespace and does not run a shell.
    Process prc = Runtime.getRuntime().exec(command);
    ProcessOutputReader reader = new ProcessOutputReader(prc, command);
    // A daemon thread keeps the reader from holding the JVM open.
    reader.setDaemon(true);
    reader.start();
    return reader.awaitOutput(1000L);
  }

}
