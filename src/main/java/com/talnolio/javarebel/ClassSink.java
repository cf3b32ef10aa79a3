package com.talnolio.javarebel;

import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.RecordComponentVisitor;

/**
 * Class visitor (the ASM 3 ClassVisitor shape). Events of newer class files (module, nest, permitted
 * subclasses, records) default to nothing; the adapters and writers pass them through.
 */
public interface ClassSink extends VisitorBase {
  void visit(int version, int access, String name, String signature, String superName, String[] interfaces);

  void visitSource(String source, String debug);

  void visitOuterClass(String owner, String name, String desc);

  AnnotationSink visitAnnotation(String desc, boolean visible);

  void visitAttribute(ClassAttribute attribute);

  void visitInnerClass(String name, String outerName, String innerName, int access);

  FieldSink visitField(int access, String name, String desc, String signature, Object value);

  ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions);

  void visitEnd();

  default ModuleVisitor visitModule(String name, int access, String version) {
    return null;
  }

  default void visitNestHost(String nestHost) {
  }

  default void visitNestMember(String nestMember) {
  }

  default void visitPermittedSubclass(String permittedSubclass) {
  }

  default RecordComponentVisitor visitRecordComponent(String name, String desc, String signature) {
    return null;
  }
}
