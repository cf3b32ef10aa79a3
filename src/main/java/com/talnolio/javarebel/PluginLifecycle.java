package com.talnolio.javarebel;

/**
 * Interface for all deployment plugins.
 * 
 */
public interface PluginLifecycle {

  /**
   * @return priority that determines invocation order, could be negative
   */
  int getPriority();

  /**
   * Called when plugin is loaded, before it's invoked for the first time.
   */
  void onLoad(PluginContext context) throws Exception;

  /**
   * Called to indicate that application is starting (or restarting) loading process.
   */
  void onStart(PluginContext context) throws Exception;

  /**
   * Called to indicate that load process has finished.
   */
  void onReady(PluginContext context);

  /**
   * Called when code changes are triggered.
   */
  void onChange(PluginContext context) throws Exception;

  /**
   * A successful redeploy has happened.
   */
  void onRedeploy(PluginContext context);

  /**
   * Called to indicate that application is stopping (or restarting) unloading process.
   */
  void onStop(PluginContext context) throws Exception;
}
