/*
 * Carries the result of checkPlugins: the passing plugin class names and their combined resource
 * source.
 */
package com.talnolio.javarebel;

import java.util.Set;

import org.zeroturnaround.javarebel.ResourceSource;

public class PluginResult {
  public final Set pluginIds;
  public final ResourceSource source;

  public PluginResult(Set pluginIds, ResourceSource source) {
    this.pluginIds = pluginIds;
    this.source = source;
  }
}
