package com.talnolio.javarebel;

/** Load strategy for reloadable class loader.
 */
public interface LoadStrategy {
  String getClassName();
  Class load(ReloadableClassLoader rcl) throws ClassNotFoundException;
}
