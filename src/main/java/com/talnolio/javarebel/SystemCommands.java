/*
 * Handlers for system-level commands: reporting the process environment, applying properties
 * pushed from the Command Center, and replacing the agent with a downloaded version.
 */
package com.talnolio.javarebel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

class SystemCommands {

  private static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  public static Object getSystemEnvironment() {
    return System.getenv();
  }

  public static Object receiveRuntimeMutableProperty(Command c) {
    // rebel.properties.pushable.overwrites chooses the mode, and the default is full. With ignore
    // the push is dropped, with full it is applied and saved, and any other value applies it for
    // this run without saving it.
    String overwrites = RebelProperties.getPropertyOrDefault("rebel.properties.pushable.overwrites", "full");

    if ("ignore".equalsIgnoreCase(overwrites)) {
      log.log("Won't overwrite pushed properties");
      return null;
    }

    Map params = c.params;
    Properties pushedProperties = new Properties();
    // Every parameter value is stored as text through String.valueOf, e.g. a Long 5 becomes "5"
    // and null becomes "null".
    for (Iterator it = params.keySet().iterator(); it.hasNext(); ) {
      String name = (String) it.next();
      Object val = params.get(name);
      pushedProperties.put(name, String.valueOf(val));
    }

    RebelProperties.addProperties(pushedProperties, "pushed");

    if ("full".equalsIgnoreCase(overwrites)) {
      log.log("Storing pushed properties in a file");
      RebelProperties.saveProperties(pushedProperties, "rebel.properties.pushable", null);
    }

    return null;
  }

  /**
   * Downloads the new agent for this task into a temporary file, hands it to
   * AgentManager.replaceAgent with the version parameter, and deletes the temporary file on every
   * exit. The announcement says the change takes effect after a restart.
   */
  public static Object updateAgent(Command c, CommandCenterClient client) throws Exception {
    String version = (String) c.params.get("version");
    File f = null;
    try {
      f = TempFiles.tempFileFor("agentUpload");

      log.log("Saving response to '" + f + "'...");

      BufferedOutputStream output = null;
      try {
        output = new BufferedOutputStream(new FileOutputStream(f));
        client.fetchTo(c.buildUrl("get"), c.getTaskIdParam(), output);
      } finally {
        StreamHelper.closeQuietly(output);
      }

      log.log("Response saved to file '" + f + "'.");

      AgentManager.replaceAgent(f, version);
      log.echo();
      log.echo("Received " + RebelEnvironment.getProductName() + " " + version
        + " from the Command Center.");
      log.echo("The update takes effect after your restart the server.");
      log.echo();

      return null;
    } finally {
      org.apache.commons.io.FileUtils.deleteQuietly(f);
    }
  }
}
