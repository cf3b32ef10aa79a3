package com.talnolio.javarebel;

/**
 * Thrown as a RuntimeException when a resource has been removed.
 *
 */
public class ResourceRemovedException extends RuntimeException {

  /**
   * For example, "a.txt" gives "Resource 'a.txt' has been removed."
   */
  public ResourceRemovedException(final String resourceName) {
    super("Resource '" + resourceName + "' has been removed.");
  }

}
