package com.talnolio.javarebel;

/**
 * Records the class header, methods, fields, inner classes and the members the code refers to into the ClassBytesWriter while
 * passing every event downstream.
 */
public class ClassVisitorAdapter
  extends ClassFilterVisitor
  implements ClassVisitorHook
{
  private ClassBytesWriter delegate;
  
  public ClassVisitorAdapter(ClassBytesWriter pDelegate, ClassSink downstream)
  {
    super(downstream);
    
    delegate = pDelegate;
  }
  
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces)
  {
    delegate.access = access;
    delegate.name = name;
    delegate.superName = superName;
    delegate.interfaces = interfaces;
    
    super.visit(version, access, name, signature, superName, interfaces);
  }
  
  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // clear the 0x20000 access bit before the method is recorded and passed on
    if ((access & 0x20000) != 0) {
      access ^= 0x20000;
    }
    // Method and field recording is skipped when delegate is null.
    if (delegate != null) {
      if (NameUtil.isConstructorName(name)) {
        // Constructors and other methods are recorded separately, each with its generic signature.
        delegate.addConstructor(new MethodInfo(access, name, desc, 
          signature, exceptions));
      }
      else {
        delegate.addMethod(new MethodInfo(access, name, desc, 
          signature, exceptions));
      }
    }
    
    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (delegate == null || mv == null) {
      return mv;
    }
    // The members the code refers to are recorded by owner (ClassBytes.getReferences).
    return new DelegatingMethodVisitor(mv) {
      public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        delegate.addReference(owner, name);
        super.visitFieldInsn(opcode, owner, name, desc);
      }

      public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        delegate.addReference(owner, name);
        super.visitMethodInsn(opcode, owner, name, desc);
      }
    };
  }
  
  public FieldSink visitField(int access, String name, String desc, String signature, Object value)
  {
    if (delegate != null) {
      delegate.addField(new FieldInfo(access, name, desc, signature));
    }
    
    return super.visitField(access, name, desc, signature, value);
  }
  
  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    MemberDefinition  innerClass = new MemberDefinition(name , outerName, access);
    // innerName is not recorded; only name, outer name and access are.
    delegate.addMemberDefinition(innerClass);
    
    super.visitInnerClass(name, outerName, innerName, access);
  }
}
