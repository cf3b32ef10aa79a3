package com.talnolio.javarebel;

/**
 * Redefines loaded classes in place. The JVM-specific way is installed at start-up.
 */
public abstract class ClassRedefiner {
  private static ClassRedefiner instance;

  public static void install(ClassRedefiner redefiner) {
    instance = redefiner;
  }

  public static boolean isAvailable() {
    return instance != null;
  }

  public static boolean isDisabled() {
    return instance == null;
  }

  /**
   * Redefinition can change method bodies only, so new methods are deferred to the selectors.
   */
  public static boolean isDeferredMethodSupported() {
    return false;
  }

  /**
   * Redefinition cannot add a static initializer.
   */
  public static boolean isStaticInitSupported() {
    return false;
  }

  public static void redefine(Class clazz, byte[] bytes) {
    if (instance == null)
      throw new IllegalStateException("Class redefinition is not available");
    instance.queueRedefine(clazz, bytes);
  }

  protected abstract void queueRedefine(Class clazz, byte[] bytes);

  protected abstract void redefineClass(Class clazz, byte[] bytes) throws Exception;
}
