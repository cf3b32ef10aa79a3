package org.zeroturnaround.javarebel;

/**
 * An agent plugin. When its dependencies are present and it is enabled, preinit() runs once,
 * before the classes it patches are loaded.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader classLoader, ClassResourceSource classResourceSource);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();

}
