/*
 * Wraps the method visitors of the class being written. The three object methods (toString,
 * hashCode, equals) each get a new body emitted into the visitor from super, and null is returned
 * in place of a visitor for the original body. Every other method is passed to a
 * ConstructorMethodAdapter that shares this adapter's config.
 */
package com.talnolio.javarebel;

// replaces the bodies of toString, hashCode and equals with calls to the rebel constructor helper
public class ConstructorObjectMethodsAdapter extends ClassFilterVisitor implements
  ClassVisitorHook {

  /**
   * Passed unchanged to each ConstructorMethodAdapter this visitor creates.
   */
  private final ClassBytesWriter config;

  /**
   * Helper class shared by all instances, loaded through loadClass on first use and then reused.
   */
  static Class constructorClass;

  public ConstructorObjectMethodsAdapter(ClassSink cv,
      ClassBytesWriter config) {
    super(cv);
    this.config = config;
  }

  @Override
  public ClassVisitorChain visitMethod(int access, String name, String desc,
      String signature, String[] exceptions) {
    ClassVisitorChain mv = super
        .visitMethod(access, name, desc, signature, exceptions);

    // Name and descriptor must both match, so an overload such as toString(int) keeps its body.
    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {

      mv.visitCode();

      // ALOAD 0 pushes the receiver, which the helper's descriptor takes as a Constructor. ARETURN
      // then returns the helper's String.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorClass == null ? (constructorClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : constructorClass), "toString",
          "(Ljava/lang/reflect/Constructor;)Ljava/lang/String;");
      mv.visitInsn(176);

      mv.visitMaxs(0, 0);

      mv.visitEnd();

      // Returning null means no visitor receives the original body's instructions.
      return null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {

      mv.visitCode();

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorClass == null ? (constructorClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : constructorClass), "hashCode", "(Ljava/lang/reflect/Constructor;)I");
      mv.visitInsn(172);

      mv.visitMaxs(0, 0);

      mv.visitEnd();

      return null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {

      mv.visitCode();

      mv.visitVarInsn(25, 0);
      // ALOAD 1 adds the compared object, so the stack holds (receiver, other), matching the
      // helper's descriptor.
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(constructorClass == null ? (constructorClass = loadClass("com.talnolio.javarebel.ConstructorCacheRegistry"))
          : constructorClass), "equals",
          "(Ljava/lang/reflect/Constructor;Ljava/lang/Object;)Z");
      mv.visitInsn(172);

      mv.visitMaxs(0, 0);

      mv.visitEnd();

      return null;
    }

    // Methods that are not replaced are still wrapped, and config goes with them.
    return new ConstructorMethodAdapter(mv, name, desc, config);
  }
  
  /**
   * Turns the checked ClassNotFoundException into an Error, so the visitor methods need no throws
   * clause.
   */
  static Class loadClass(String clz) {
    try {
      return Class.forName(clz);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
