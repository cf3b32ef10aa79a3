package com.talnolio.javarebel;

/**
 * The rewrite of java.lang.Class: each method goes through ReflectionCallAdapter, which picks the
 * reflection methods by name.
 */
final class ClassReflectionVisitor extends ClassFilterVisitor {
  private final ProcessorCache cache;

  ClassReflectionVisitor(ClassSink cv, ProcessorCache cache) {
    super(cv);
    this.cache = cache;
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null)
      return null;
    return new ReflectionCallAdapter(mv, access, name, desc, cache);
  }
}
