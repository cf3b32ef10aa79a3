package org.zeroturnaround.javarebel.integration.generic;

/**
 * Creates a new target for a ReloadingMethodHandler.
 */
public interface Factory {

  Object create() throws Exception;

}
