/*
 * Brackets each wrapped method body with calls to RebelState: enter at entry, exit before every
 * return instruction, and exit again in a catch-all handler that rethrows. The handler is appended
 * in visitMaxs, after all original instructions. It covers the range from startLabel to
 * handlerLabel, so exit runs on normal and on exceptional completion.
 */
package com.talnolio.javarebel;

public class MonitorMethodAdapter extends DelegatingMethodVisitor implements ClassVisitorHook {

  public MonitorMethodAdapter(ClassVisitorChain mw, int access, String name, String desc) {
    super(mw);
  }

  public void visitCode() {
    try {
      super.visitCode();
      // bytecode before method body
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(monitorClass == null ?
          monitorClass = Class.forName("com.talnolio.javarebel.RebelState") :
          monitorClass), "enter", "()V");

      // The protected range starts only after enter, so an exception thrown by enter itself does
      // not trigger exit.
      mv.visitLabel(startLabel);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void visitInsn(int inst) {
    try {
      // Opcodes 172 to 177 are IRETURN through RETURN, so every typed return is covered. ATHROW is
      // left to the handler.
      if (inst >= 172 && inst <= 177) // return instructions
      // bytecode after normal completion, before "return"
        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(monitorClass == null ?
            monitorClass = Class.forName("com.talnolio.javarebel.RebelState") :
            monitorClass), "exit", "()V");

      super.visitInsn(inst);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    try {
      mv.visitLabel(handlerLabel);

      // bytecode after abnormal completion
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(monitorClass == null ?
          monitorClass = Class.forName("com.talnolio.javarebel.RebelState") :
          monitorClass), "exit", "()V");
      // The caught exception stays on the operand stack across the no-argument exit call and is
      // rethrown unchanged.
      mv.visitInsn(191); // ATHROW
      // A null catch type makes the handler catch everything. The range ends at handlerLabel, so
      // the handler code is outside its own range and an exception thrown from exit is not caught
      // again.
      mv.visitTryCatchBlock(startLabel, handlerLabel, handlerLabel, null);

      super.visitMaxs(maxStack, maxLocals);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private Label startLabel = new Label();
  private Label handlerLabel = new Label();
  /**
   * Loaded by name on first use and reused by all three visit methods afterwards.
   */
  static Class monitorClass;
}
