package org.zeroturnaround.javarebel;

/**
 * The licence as plugins see it.
 */
public interface Licensing {
  boolean isEnterprise();
}
