/*
 * Runs a method body while holding a monitor. The lock is taken at the start, released before each
 * return, and released by a catch-all handler that rethrows. When isInterface is true the lock is
 * the class object looked up by name, and SynchronizedClassVisitor sets it for static methods;
 * otherwise the lock is local 0.
 */
package com.talnolio.javarebel;

/**
 * A method adapter capable of transforming synchronized methods to synchronized blocks.
 */
public class SynchronizedMethodAdapter extends DelegatingMethodVisitor implements ClassVisitorHook {
  private final boolean isInterface;
  private final String className;
  private final Label startLabel = new Label();
  private final Label endLabel = new Label();

  public SynchronizedMethodAdapter(ClassVisitorChain mv, String className, boolean isInterface) {
    super(mv);
    this.className = className;
    this.isInterface = isInterface;
  }

  public void visitCode() {
    super.visitCode();
    if (isInterface)
      BytecodeTransformer.emitClassForName(mv, className.replace('/', '.'));
    else
      mv.visitVarInsn(25, 0); // ALOAD 0
    mv.visitInsn(194); // MONITORENTER
    mv.visitLabel(startLabel);
  }

  public void visitInsn(int opcode) {
    // IRETURN .. RETURN
    if ((opcode >= 172) && (opcode <= 177)) {
      if (isInterface)
        BytecodeTransformer.emitClassForName(mv, className.replace('/', '.'));
      else
        mv.visitVarInsn(25, 0);
      mv.visitInsn(195); // MONITOREXIT
    }
    super.visitInsn(opcode);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    mv.visitLabel(endLabel);
    if (isInterface)
      BytecodeTransformer.emitClassForName(mv, className.replace('/', '.'));
    else
      mv.visitVarInsn(25, 0);
    mv.visitInsn(195); // MONITOREXIT
    mv.visitInsn(191); // ATHROW
    // A null type catches any throwable. The handler starts at endLabel with the thrown object on
    // the stack; the lock is pushed above it, MONITOREXIT pops the lock, and ATHROW rethrows the
    // thrown object.
    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
    super.visitMaxs(maxStack, maxLocals);
  }
}
