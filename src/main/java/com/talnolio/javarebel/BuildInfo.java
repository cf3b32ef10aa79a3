package com.talnolio.javarebel;

/**
 * Version of the agent build, from the agent jar's manifest.
 */
public class BuildInfo {
  public static final String version = BuildInfo.class.getPackage().getSpecificationVersion();
}
