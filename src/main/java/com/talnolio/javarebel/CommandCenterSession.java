/*
 * Holds the agent's Command Center session. Loading the class fixes the agent parameters, starts a
 * daemon LongPollTask thread and registers a ShutdownTask for it, so start() only has to trigger
 * class loading. connect sends the init handshake once and records success in
 * SessionState.initialized.
 */
package com.talnolio.javarebel;

import com.talnolio.bundled.org.json.simple.JSONValue;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class CommandCenterSession {

  static final Logger log = LoggerFactory.getInstance().prefix("LiveRebel: ");

  public static final String sessionId = JvmInfo.jvmId;
  private static final Map agentParams = new LinkedHashMap();
  static {
    agentParams.put("id", sessionId);
    agentParams.put("version", BuildInfo.version);
    agentParams.put("name", ProductInfo.getProductName());
    if (RebelLog.isEnabled()) {
      agentParams.put("jvmStarted", new Long(RebelEnvironment.getJvmStartTime()));
    }
    if (log.isEnabled()) {
      log.log("Agent params: " + agentParams);
    }

    // The daemon thread does not keep the JVM alive, and the same agent object goes to
    // ShutdownTask so that it can stop the thread.
    LongPollTask agent = new LongPollTask();
    Thread thread = new Thread(agent);
    thread.setDaemon(true);
    thread.start();
    LiveRebelAgent.setShutdownAction(new ShutdownTask(agent));
  }

  /**
   * Loading this class starts the session.
   */
  static void start() {
  }

  /**
   * Returns true only when this call performed the handshake, and false when the session was
   * already initialized.
   */
  public static boolean connect() {
    if (!SessionState.initialized) {
      // Works on a copy so that versionOnDisk and the session fields stay out of the shared
      // agentParams; SessionInfo's id is the same JvmInfo.jvmId as sessionId.
      Map params = new HashMap(agentParams);
      if (RebelEnvironment.hasVersionOnDisk()) {
        params.put("versionOnDisk", AgentManager.getAgentVersion());
      }
      params.putAll(SessionInfo.buildInfo());

      String json = JSONValue.toJSONString(params);

      String url = "/commandcenter/init";
      log.log("Initializing remote connection... " + url);
      String response = LiveRebelAgent.client.post(url, json);
      // Only a body of exactly OK counts as success; anything else is raised with status 200, and
      // because the flag stays false a later call tries again.
      if (!"OK".equals(response)) {
        throw new CategorizedException(url, 200, response);
      }
      
      SessionState.initialized = true;
      log.log("Remote connection initialized successfully");
      return true;
    } else {
      return false;
    }
  }
}
