package org.zeroturnaround.javarebel;

/**
 * Told when a web resource is added, changed or removed. Paths are servlet context paths.
 */
public interface ResourceEventListener {

  void onResourceAdd(String path);

  void onResourceChange(String path);

  void onResourceRemove(String path);

}
