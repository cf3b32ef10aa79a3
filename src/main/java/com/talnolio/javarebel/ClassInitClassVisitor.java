/*
 * Passes every method through to the wrapped sink, except an enum's static initializer, which gets
 * a copying visitor that reads this object's class name and class info.
 */
package com.talnolio.javarebel;

/**
 * For enum classes, wraps {@code <clinit>} with {@link StaticFieldCopyVisitor}.
 */
public class ClassInitClassVisitor extends ClassFilterVisitor implements ClassVisitorHook {

  /**
   * Package-visible because StaticFieldCopyVisitor reads classInfo and className through its owner
   * reference.
   */
  final ClassInfo classInfo;
  final String className;
  
  private final boolean isEnum;
  
  public ClassInitClassVisitor(ClassSink cv, ClassInfo classInfo) {
    super(cv);
    this.classInfo = classInfo;
    this.className = classInfo.getDeclaredClass().name;
    // 0x4000 is the class-file enum access flag.
    this.isEnum = (classInfo.getDeclaredClass().access & 0x4000) != 0; // enum
  }
  
  @Override
  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    
    if (isEnum) {
      if ("<clinit>".equals(name)) {
        return new StaticFieldCopyVisitor(this, mv, access, name, desc);
      }
    }
    
    return mv;
  }
  
}
