package org.zeroturnaround.javarebel;

/**
 * Looks up resources in one place only (no parent delegation). Null means none found.
 */
public interface ResourceSource {

  Resource getLocalResource(String name);

  Resource[] getLocalResources(String name);

}
