package com.talnolio.javarebel;

/**
 * Represents integration context: everything from hosting application to
 * integration properties.
 * 
 */
public interface PluginContext {
  
  ManagedApplication getApplication();
  
  String getName();
  
  /**
   * Returns the named property as a long, or defaultValue.
   */
  long getLongProperty(String name, long defaultValue);

  ResourceTracker getResourceTracker();

}
