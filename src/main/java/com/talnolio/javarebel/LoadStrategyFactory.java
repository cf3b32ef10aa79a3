/*
 * Picks the load strategy for a class name by calling each strategy's tryCreate in a fixed order
 * and returning the first non-null result; null means no strategy applies.
 */
package com.talnolio.javarebel;

public class LoadStrategyFactory {
  
  /**
   * Order matters: marker names are checked before any resource lookup, so "a.B$$M$1" with a
   * manager registered under "a/B" is loaded as managed and never searched for as a file.
   */
  public static LoadStrategy create(RebelContext rcl, String name) {
    LoadStrategy strategy;

    // go()
    strategy = SelfClassStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

    // $$A
    strategy = AccessorClassStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

    // $$I
    strategy = IgnoredClassStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

     // $$M
    strategy = ManagedClassStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

    // $$R
    strategy = ResourceNameStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

    // Bytecode
    strategy = BytecodeResourceStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

    // Physical class file.
    strategy = FallbackResourceStrategy.tryCreate(rcl, name);
    if (strategy != null) {
      return strategy;
    }

    // Not found.
    return null;
  }

  /**
   * Set on first use by SelfClassStrategy.getClassName and reused after that.
   */
  static Class cachedGoClass;
}
