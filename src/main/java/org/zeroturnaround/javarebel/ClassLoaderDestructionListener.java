package org.zeroturnaround.javarebel;

/**
 * Hears that a registered class loader is being destroyed.
 */
public interface ClassLoaderDestructionListener {

  void onDestroy(ClassLoader classLoader);

}
