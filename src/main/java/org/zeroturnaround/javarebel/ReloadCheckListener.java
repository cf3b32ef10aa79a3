package org.zeroturnaround.javarebel;

/**
 * Notified before a class is checked for changes.
 */
public interface ReloadCheckListener {
  public void beforeCheck(ClassLoader loader, String className);
}
