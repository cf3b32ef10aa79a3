package com.talnolio.javarebel;

/**
 * The class whose new version is being generated, with its loader.
 */
public interface VersionContext extends LoaderDescriptor {
  public ClassInfo getConfig();
}
