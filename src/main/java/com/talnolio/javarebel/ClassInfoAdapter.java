package com.talnolio.javarebel;

/**
 * Names the class after the current version of its ClassInfo and makes every method public
 * static (MethodRemapper).
 */
public class ClassInfoAdapter extends ClassFilterVisitor {
  private final ClassInfo classInfo;
  private String className;

  public ClassInfoAdapter(ClassSink cv, ClassInfo classInfo) {
    super(cv);
    this.classInfo = classInfo;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    this.className = name;
    super.visit(version, access, classInfo.getClassPath(), signature, superName, interfaces);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    MethodInfo m = new MethodInfo(access, name, desc).remap(className);
    ClassVisitorChain mv = super.visitMethod(m.getAccess(), m.getName(), m.getDescriptor(), signature, exceptions);
    return mv == null ? null : new DelegatingMethodVisitor(mv) {
      // Parameter annotations keep their indices and are counted by the new descriptor, whose
      // receiver adds one parameter; MethodLookup.getParameterAnnotations drops the last entry.
      public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
      }
    };
  }
}
