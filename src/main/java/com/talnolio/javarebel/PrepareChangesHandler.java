package com.talnolio.javarebel;

/**
 * Runs after the ChangeSetHandler has scanned: records what the changes will touch and gives
 * them to the context as its resource tracker, which the application's sources read on load.
 */
public class PrepareChangesHandler implements PluginLifecycle {
  private final ChangeSetHandler setHandler;

  public PrepareChangesHandler(ChangeSetHandler setHandler) {
    this.setHandler = setHandler;
  }

  public int getPriority() {
    return 0;
  }

  public void onLoad(PluginContext context) throws Exception {
    setHandler.changeSet.prepare();
    ((PluginContextImpl) context).setResourceTracker(setHandler.changeSet);
  }

  public void onStart(PluginContext context) throws Exception {
    ClassRegistry.enableReloadChecks(setHandler.changeSet);
  }

  public void onReady(PluginContext context) {
  }

  public void onChange(PluginContext context) throws Exception {
  }

  public void onRedeploy(PluginContext context) {
  }

  public void onStop(PluginContext context) throws Exception {
  }

  public String toString() {
    return "PrepareChangesHandler";
  }
}
