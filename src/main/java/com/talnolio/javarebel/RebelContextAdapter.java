/*
 * Presents a ReloadableClass as a VersionContext, reading the name and loader from its rebel field
 * and the config from classInfo on each call.
 */
package com.talnolio.javarebel;

final class RebelContextAdapter implements VersionContext {

  private final ReloadableClass rebelContext;

  RebelContextAdapter(ReloadableClass rebelContext) {
    this.rebelContext = rebelContext;
  }

  public String getName() {
    return rebelContext.rebel.getName();
  }

  public ClassLoader getClassLoader() {
    return rebelContext.rebel.getClassLoader();
  }

  public ClassInfo getConfig() {
    return rebelContext.classInfo;
  }

}
