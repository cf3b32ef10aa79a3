/*
 * Recognizes names that contain "$$M$" and loads them through loadManaged on the class manager for
 * the part before the marker, provided a manager is registered under its slash form.
 */
package com.talnolio.javarebel;

class ManagedClassStrategy implements LoadStrategy {
  private final String name;
  private final String className;

  public ManagedClassStrategy(String name, String className) {
    this.name = name;
    this.className = className;
  }

  public String getClassName() {
    return className;
  }

  public Class load(RebelContext rcl) throws ClassNotFoundException {
    return rcl.getClassManager(className).loadManaged();
  }

  static ManagedClassStrategy tryCreate(RebelContext rcl , String name) {
    // For example, "x.Y$$M$2" gives className "x.Y"; hasClassManagerNamed is asked about "x/Y",
    // and getClassName reports "x.Y" rather than the full name.
    int i = name.indexOf("$$M$");
    if (i != -1) {
      String className = name.substring(0, i);
      if (!rcl.hasClassManagerNamed(className.replace('.', '/'))) {
        return null;
      }
      return new ManagedClassStrategy(name, className);
    }
    return null;
  }
}
