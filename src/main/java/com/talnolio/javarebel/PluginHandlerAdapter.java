package com.talnolio.javarebel;

/**
 * Gives a plain plugin the extended lifecycle; the two extra steps do nothing.
 */
public class PluginHandlerAdapter implements ExtendedPluginLifecycle {
  private final PluginLifecycle plugin;

  public PluginHandlerAdapter(PluginLifecycle plugin) {
    this.plugin = plugin;
  }

  public int getPriority() {
    return plugin.getPriority();
  }

  public void onLoad(PluginContext context) throws Exception {
    plugin.onLoad(context);
  }

  public void onStart(PluginContext context) throws Exception {
    plugin.onStart(context);
  }

  public void onReady(PluginContext context) {
    plugin.onReady(context);
  }

  public void onChange(PluginContext context) throws Exception {
    plugin.onChange(context);
  }

  public void onRedeploy(PluginContext context) {
    plugin.onRedeploy(context);
  }

  public void onStop(PluginContext context) throws Exception {
    plugin.onStop(context);
  }

  public void onPreLoad(PluginContext context) throws Exception {
  }

  public void onPostUnload(PluginContext context) throws Exception {
  }

  public String toString() {
    return plugin.toString();
  }
}
