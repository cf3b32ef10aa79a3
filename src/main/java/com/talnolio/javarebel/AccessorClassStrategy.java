/*
 * Recognizes class names that contain the "$$A$" marker and loads them as accessor classes through
 * the class manager for the part before the marker; tryCreate gives a strategy only when a manager
 * is registered under that part.
 */
package com.talnolio.javarebel;

class AccessorClassStrategy implements LoadStrategy {
  private final String name;
  private final String className;

  public AccessorClassStrategy(String name, String className) {
    this.name = name;
    this.className = className;
  }

  public String getClassName() {
    return className;
  }

  public Class load(RebelContext rcl) throws ClassNotFoundException {
    return rcl.getClassManager(className).loadAccessor();
  }

  static AccessorClassStrategy tryCreate(RebelContext rcl, String name) {
    // Only the first marker splits the name, so "com.x.Foo$$A$1" gives className "com.x.Foo", and
    // the registry check below is made with the slash form "com/x/Foo".
    int i = name.indexOf("$$A$");
    if (i != -1) {
      String className = name.substring(0, i);
      if (!rcl.hasClassManagerNamed(className.replace('.','/'))) {
        return null;
      }
      return new AccessorClassStrategy(name, className);
    }
    return null;
  }
}
