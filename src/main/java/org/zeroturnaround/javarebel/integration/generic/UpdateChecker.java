package org.zeroturnaround.javarebel.integration.generic;

/**
 * Tells a ReloadingMethodHandler whether its target must be created anew.
 */
public interface UpdateChecker {

  boolean updated();

}
