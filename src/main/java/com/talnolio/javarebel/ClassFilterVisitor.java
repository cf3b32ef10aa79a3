package com.talnolio.javarebel;

import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.RecordComponentVisitor;
import org.objectweb.asm.TypePath;

/** Class adapter: forwards every event to {@link #cv}. */
public class ClassFilterVisitor implements ClassSink {
  protected ClassSink cv;

  public ClassFilterVisitor(ClassSink cv) {
    this.cv = cv;
  }

  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    cv.visit(version, access, name, signature, superName, interfaces);
  }

  public void visitSource(String source, String debug) {
    cv.visitSource(source, debug);
  }

  public void visitOuterClass(String owner, String name, String desc) {
    cv.visitOuterClass(owner, name, desc);
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return cv.visitAnnotation(desc, visible);
  }

  public void visitAttribute(ClassAttribute attribute) {
    cv.visitAttribute(attribute);
  }

  public void visitInnerClass(String name, String outerName, String innerName, int access) {
    cv.visitInnerClass(name, outerName, innerName, access);
  }

  public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
    return cv.visitField(access, name, desc, signature, value);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    return cv.visitMethod(access, name, desc, signature, exceptions);
  }

  public void visitEnd() {
    cv.visitEnd();
  }

  public AnnotationSink visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return cv.visitTypeAnnotation(typeRef, typePath, desc, visible);
  }

  public ModuleVisitor visitModule(String name, int access, String version) {
    return cv.visitModule(name, access, version);
  }

  public void visitNestHost(String nestHost) {
    cv.visitNestHost(nestHost);
  }

  public void visitNestMember(String nestMember) {
    cv.visitNestMember(nestMember);
  }

  public void visitPermittedSubclass(String permittedSubclass) {
    cv.visitPermittedSubclass(permittedSubclass);
  }

  public RecordComponentVisitor visitRecordComponent(String name, String desc, String signature) {
    return cv.visitRecordComponent(name, desc, signature);
  }
}
