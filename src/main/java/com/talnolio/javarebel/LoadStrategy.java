package com.talnolio.javarebel;

/** Load strategy for reloadable class loader.
 */
public interface LoadStrategy {
  String getClassName();
  Class load(RebelContext rcl) throws ClassNotFoundException;
}
