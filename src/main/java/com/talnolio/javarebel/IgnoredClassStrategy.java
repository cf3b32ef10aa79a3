/*
 * Blocks names that contain "$$I" and belong to a registered class manager: a strategy is created
 * for them, but its load always throws ClassNotFoundException.
 */
package com.talnolio.javarebel;

class IgnoredClassStrategy implements LoadStrategy {
  private final String name;
  private final String className;

  public IgnoredClassStrategy(String name, String className) {
    this.name = name;
    this.className = className;
  }

  public String getClassName() {
    return className;
  }

  public Class load(RebelContext rcl) throws ClassNotFoundException {
    // Block it!
    throw new ClassNotFoundException(name);
  }

  static IgnoredClassStrategy tryCreate(RebelContext rcl, String name) {
    // This marker has no trailing '$', so any name containing "$$I" matches; for example,
    // "a.B$$Impl" gives className "a.B".
    int i = name.indexOf("$$I");
    if (i != -1) {
      String className = name.substring(0, i);
      if (!rcl.hasClassManagerNamed(className.replace('.','/'))) {
        return null;
      }
      return new IgnoredClassStrategy(name, className);
    }
    return null;
  }
}
