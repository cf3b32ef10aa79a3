package com.talnolio.javarebel;

/**
 * Wraps ResourceBundle$Control.newBundle in PropertyResourceBundleAdapter, which brackets the
 * PropertyResourceBundle it creates with the bundle context.
 */
class ResourceBundleClassVisitor extends ClassFilterVisitor {
  static Class contextClass;

  ResourceBundleClassVisitor(ClassSink sink) {
    super(sink);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    if ("newBundle".equals(name)) {
      return new PropertyResourceBundleAdapter(mv);
    }
    // JDK 9+ creates the bundle in newBundle0(String bundleName, String format, ClassLoader, boolean).
    if ("newBundle0".equals(name) && "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/ClassLoader;Z)Ljava/util/ResourceBundle;".equals(desc)) {
      return new PropertyResourceBundleAdapter(mv, false);
    }
    return mv;
  }

  static Class loadClass(String className) {
    return BytecodeTransformer.loadClassOrFail(className);
  }
}
