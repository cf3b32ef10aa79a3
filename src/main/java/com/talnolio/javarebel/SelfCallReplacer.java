package com.talnolio.javarebel;

/**
 * Replaces the INVOKEVIRTUAL of the fields selector method with
 * <pre>
 * POP;
 * ALOAD selfSlot;
 * </pre>
 * so that the selector stored in the given local variable is used.
 */
public class SelfCallReplacer extends DelegatingMethodVisitor implements ClassVisitorHook {

  /**
   * Method name to trigger register.
   * This is field selector method name.
   */
  private final String selfName;
  
  /**
   * Local variable index where the selector is stored.
   */
  private final int selfSlot;
    
  public SelfCallReplacer(ClassVisitorChain mv, String selfName, int selfSlot) {
    super(mv);
    // The name is stored in its derived form, so matching compares against the generated method
    // name, not the name passed in.
    this.selfName = NameUtil.makeFieldsName(selfName);
    this.selfSlot = selfSlot;
  }
  
  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {

    // Only INVOKEVIRTUAL with both the derived name and FIELDS_METHOD_DESC is replaced. POP
    // removes the receiver and ALOAD puts the stored selector in its place, so stack depth is
    // unchanged.
    if (opcode == 182 
        && selfName.equals(name)
        && ExcludedNames.FIELD_VALUES_GETTER_DESCRIPTOR.equals(desc)) {
      // drop the receiver and load the stored selector instead
      super.visitInsn(87); // POP
      super.visitVarInsn(25, selfSlot); // ALOAD
      // do not forward method invocation any more
    }
    else {
      // forward other method invocations as normal
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
  
}
