package com.talnolio.javarebel;

final class ShutdownTask implements Runnable {

  private final AgentTask agent;

  ShutdownTask(AgentTask agent) {
    this.agent = agent;
  }

  public void run() {
    CommandCenterSession.log.log("Closing remote connection...");
    
    SessionState.initialized = false;
    agent.stop();
    try {
      RebelController.client.get("/commandcenter/close?id=" + CommandCenterSession.sessionId);
    } catch (ConnectionException e) {
      // connection failures on close are ignored
    } catch (Throwable t) {
      CommandCenterSession.log.error(t);
    }
    CommandCenterSession.log.log("Remote connection closed");
  }
}
