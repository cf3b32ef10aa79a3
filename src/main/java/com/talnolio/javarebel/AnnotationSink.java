package com.talnolio.javarebel;

/** Annotation visitor. */
public interface AnnotationSink {
  void putValue(String name, Object value);

  void putEnum(String name, String desc, String value);

  AnnotationSink nestedAnnotation(String name, String desc);

  AnnotationSink arrayValue(String name);

  void visitEnd();
}
