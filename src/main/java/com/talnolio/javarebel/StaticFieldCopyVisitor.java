package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;

/**
 * Before each PUTSTATIC of a field of the enum's own type, emits code that,
 * if the field already holds an instance of the same class, copies the
 * instance fields of the new value into the existing instance and keeps the
 * existing instance in the field:
 * <pre>
 * GETSTATIC field
 * IFNULL L0
 * DUP
 * INVOKEVIRTUAL java/lang/Object.getClass()Ljava/lang/Class;
 * GETSTATIC field
 * INVOKEVIRTUAL java/lang/Object.getClass()Ljava/lang/Class;
 * IF_ACMPNE L0
 * for each instance field f:
 *   DUP; GETSTATIC field; SWAP; GETFIELD f; PUTFIELD f
 * POP
 * GETSTATIC field
 * L0:
 * </pre>
 */
class StaticFieldCopyVisitor extends DelegatingMethodVisitor {

  private final BytecodeEmitter generator;
  private final ClassInitClassVisitor owner;
  
  public StaticFieldCopyVisitor(ClassInitClassVisitor owner, ClassVisitorChain mv, int access, String name, String desc) {
    super(mv);
    this.owner = owner;
    this.generator = new BytecodeEmitter(mv, access, name, desc);
  }
  
  @Override
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {

    // PUTSTATIC of a field of the enum's own type
    if (179 == opcode && DescriptorUtil.fromInternalName(this.owner.className).getDescriptor().equals(desc)) {
      Label retLabel = new Label();
      // skip copying if the field is null or holds an instance of another class
      
      generator.visitFieldInsn(178, owner, name, desc);
      // The stack is [new, old]. IFNULL pops old and jumps with [new], so a first assignment
      // stores the new value unchanged.
      generator.ifNull(retLabel);
      generator.dup();
      generator.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
      generator.visitFieldInsn(178, owner, name, desc);
      generator.visitMethodInsn(182, "java/lang/Object", "getClass", "()Ljava/lang/Class;");
      // A different runtime class also jumps with [new], leaving the new value to be stored.
      generator.visitJumpInsn(166, retLabel); // IF_ACMPNE
      
      // existing.f = newValue.f for every instance field
      for (FieldInfo fi : (Collection<FieldInfo>) this.owner.classInfo.getCurrentClass().getFields()) {
        if (!Modifier.isStatic(fi.getAccess())) {
          // Each copy turns [new] into [new, new, old]; SWAP gives [new, old, new], GETFIELD gives
          // [new, old, v], and PUTFIELD leaves [new].
          generator.dup();
          generator.visitFieldInsn(178, owner, name, desc);
          generator.swap();
          generator.visitFieldInsn(180, owner, fi.getName(), fi.getDescriptor());
          generator.visitFieldInsn(181, owner, fi.getName(), fi.getDescriptor());
        }
      }
      // keep the existing instance
      generator.pop();
      
      // Both paths reach retLabel with one reference, so the following PUTSTATIC stores either the
      // kept instance or the new value.
      generator.visitFieldInsn(178, owner, name, desc);
      generator.visitLabel(retLabel);
    }
    
    super.visitFieldInsn(opcode, owner, name, desc);
  }
  
}
