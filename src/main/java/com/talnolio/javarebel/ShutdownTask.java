/*
 * Shutdown action that marks the session uninitialized, stops the long-poll task and tells the
 * Command Center that this JVM's session is closed.
 */
package com.talnolio.javarebel;

final class ShutdownTask implements Runnable {

  private final LongPollTask agent;

  ShutdownTask(LongPollTask agent) {
    this.agent = agent;
  }

  public void run() {
    CommandCenterSession.log.log("Closing remote connection...");
    
    SessionState.initialized = false;
    agent.stop();
    try {
      LiveRebelAgent.client.get("/commandcenter/close?id=" + CommandCenterSession.sessionId);
    } catch (SetupException e) {
      // connection failures on close are ignored
    } catch (Throwable t) {
      // Errors are logged and never rethrown, so shutdown always reaches the final log line.
      CommandCenterSession.log.error(t);
    }
    CommandCenterSession.log.log("Remote connection closed");
  }
}
