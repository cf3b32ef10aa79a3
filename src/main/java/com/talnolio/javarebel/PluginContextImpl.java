/*
 * Holds the application, name, raw property map and a resource tracker, serving them to plugins
 * through PluginContext.
 */
package com.talnolio.javarebel;

import java.util.Map;

public class PluginContextImpl implements PluginContext {

  private final ManagedApplication application;
  private final String identifier;
  private final String name;
  private final Map properties;
  /**
   * Not final, and null until setResourceTracker is called after construction.
   */
  private ResourceTracker resourceTracker;

  public PluginContextImpl(ManagedApplication application, String identifier,
      String name, Map properties) {
    this.application = application;
    this.identifier = identifier;
    this.name = name;
    this.properties = properties;
  }

  public ManagedApplication getApplication() {
    return application;
  }

  public String getName() {
    return name;
  }

  /**
   * Accepts a Long or a decimal String: "30000" yields 30000, while a missing key or an Integer
   * value falls back to defaultValue. A non-numeric String makes Long.parseLong throw
   * NumberFormatException.
   */
  public long getLongProperty(String name, long defaultValue) {
    final Object value = properties.get(name);
    if (value instanceof Long) {
      return ((Long) value).longValue();
    } else if (value instanceof String) {
      return Long.parseLong((String) value);
    } else {
      return defaultValue;
    }
  }

  public ResourceTracker getResourceTracker() {
    return resourceTracker;
  }

  public void setResourceTracker(ResourceTracker tracker) {
    this.resourceTracker = tracker;
  }
}
