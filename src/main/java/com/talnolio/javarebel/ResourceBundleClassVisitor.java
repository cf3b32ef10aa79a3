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
    return mv;
  }

  static Class loadClass(String className) {
    return BytecodeTransformer.loadClassOrFail(className);
  }
}
