package com.talnolio.javarebel;

/**
 * Converts synchronized methods to synchronized blocks.
 */
public class SynchronizedClassVisitor extends ClassFilterVisitor implements ClassVisitorHook {
  private String className;

  public SynchronizedClassVisitor(ClassSink sink) {
    super(sink);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.className = name;

    super.visit(version, access, name, signature, superName, interfaces);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // If access has synchronized flag (0x20)
    if ((access & 0x20) != 0) {
      // Remove its synchronized bit
      int realAccess = access ^ 0x20;
      ClassVisitorChain mv = super.visitMethod(realAccess, name, desc, signature, exceptions);

      // With no downstream visitor there is nothing to adapt.
      if (mv == null)
        return null;
      // static methods (0x8) lock on the class
      return new SynchronizedMethodAdapter(mv, className, (realAccess & 8) != 0 ? true
          : false);
    } else {
      return super.visitMethod(access, name, desc, signature, exceptions);
    }
  }
}
