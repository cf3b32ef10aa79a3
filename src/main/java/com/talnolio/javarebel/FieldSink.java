package com.talnolio.javarebel;

/** Field visitor. */
public interface FieldSink extends VisitorBase {
  AnnotationSink visitAnnotation(String desc, boolean visible);

  void visitAttribute(ClassAttribute attribute);

  void visitEnd();
}
