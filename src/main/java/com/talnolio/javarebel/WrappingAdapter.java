package com.talnolio.javarebel;

/**
 * Turns a class file into the shell of a versioned class: a public class extending Object with no
 * interfaces, constructors or abstract methods. Its fields are declared only, for reflection (their
 * values stay in the proxy); the versioned class is not a nest member of it.
 */
public class WrappingAdapter extends ClassFilterVisitor {

  public WrappingAdapter(ClassSink cv) {
    super(cv);
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // public super
    super.visit(version, 0x21, name, null, "java/lang/Object", null);
  }

  public void visitOuterClass(String owner, String name, String desc) {
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Abstract and native methods have no body to version. Constructor bodies stay in the proxy
    // (ProxyClassWriter), since a static method cannot run a super constructor.
    if ((access & (0x400 | 0x100)) != 0 || "<init>".equals(name))
      return null;
    return super.visitMethod(access, name, desc, signature, exceptions);
  }

  public void visitNestHost(String nestHost) {
  }

  public void visitNestMember(String nestMember) {
  }

  public void visitPermittedSubclass(String permittedSubclass) {
  }
}
