package com.talnolio.javarebel;

/**
 * Waits before the switch starts for the context property "delay" (milliseconds, default 0).
 */
public class DelayHandler implements PluginLifecycle {

  public int getPriority() {
    return 0;
  }

  public void onLoad(PluginContext context) throws Exception {
  }

  public void onStart(PluginContext context) throws Exception {
    long delay = context.getLongProperty("delay", 0);
    if (delay > 0) Thread.sleep(delay);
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
    return "DelayHandler";
  }
}
