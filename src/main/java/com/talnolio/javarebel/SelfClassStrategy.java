/*
 * Matches the one name that equals the context's own name in slash form, and defines for it a
 * class built by RebelLocatorGenerator, in the rebel class loader registered for the context's
 * class loader.
 */
package com.talnolio.javarebel;

class SelfClassStrategy implements LoadStrategy {
  private final String name;

  public SelfClassStrategy(String name) {
    this.name = name;
  }

  public String getClassName() {
    // Reports the name of the class found by Class.forName for
    // "com.talnolio.javarebel.SelfClassStrategy", cached in LoadStrategyFactory.cachedGoClass, not
    // the name being loaded; a ClassNotFoundException is rethrown as NoClassDefFoundError.
    if (LoadStrategyFactory.cachedGoClass == null) {
      try {
        LoadStrategyFactory.cachedGoClass = Class.forName("com.talnolio.javarebel.SelfClassStrategy");
      } catch (ClassNotFoundException e) {
        NoClassDefFoundError error = new NoClassDefFoundError(e.getMessage());
        throw error;
      }
    }
    return LoadStrategyFactory.cachedGoClass.getName();
  }

  public Class load(RebelContext rcl) {
    Class lc = ClassLoaderRegistry.getRebelClassLoader(rcl.getClassLoader()).defineInternalClass(name, RebelLocatorGenerator
        .generateLocatorClass(name.replace('.', '/')), null);
    return lc;
  }

  static SelfClassStrategy tryCreate(RebelContext rcl, String name) {
    // The comparison uses slash form, so "a.B" matches a context named "a/B".
    if (rcl.getName().equals(name.replace('.', '/'))) {
      return new SelfClassStrategy(name);
    } else {
      return null;
    }
  }
}
