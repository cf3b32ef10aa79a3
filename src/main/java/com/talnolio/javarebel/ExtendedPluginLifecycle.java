package com.talnolio.javarebel;

/**
 * Adds two hooks to the base lifecycle: one before reload and one after unload.
 */
public interface ExtendedPluginLifecycle extends PluginLifecycle {
  /**
   * Called before application reload.
   */
  void onPreLoad(PluginContext context) throws Exception;
  
  /**
   * Called after application is undeployed and all other observers have finished
   * their unloading work.
   */
  void onPostUnload(PluginContext context) throws Exception;
}
