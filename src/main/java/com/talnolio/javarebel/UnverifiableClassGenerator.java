package com.talnolio.javarebel;

public class UnverifiableClassGenerator implements ClassVisitorHook {

  @SuppressWarnings("deprecation")
  public static byte[] generateBytes() {
    ClassVisitorChain cv;

    BytecodeClassWriter cw = new BytecodeClassWriter(0);

    // Class file version 47, ACC_PUBLIC | ACC_SUPER
    cw.visit(47, 33, "com/talnolio/javarebel/unverifiable/Unverifiable", null, "java/lang/Object", null);

    cw.visitSource("Unverifiable.java", null);

    // Public constructor that calls toString() on an uninitialized this
    cv = cw.visitMethod(1, "<init>", "()V", null, null);
    cv.visitCode();

    cv.visitVarInsn(25, 0); // ALOAD
    cv.visitMethodInsn(182, "java/lang/Object", "toString", "()Ljava/lang/String;"); // INVOKEVIRTUAL
    cv.visitInsn(177); // RETURN

    cv.visitMaxs(1, 1);
    cv.visitEnd();

    cw.visitEnd();

    return cw.toByteArray();
  }


}
