package com.talnolio.javarebel;

/**
 * A field declaration recorded while a proxy is written, replayed into the class at its end.
 */
class FieldEntry implements FieldSink {
  int access;
  final String name;
  final String descriptor;
  private final String signature;
  private final Object value;

  FieldEntry(int access, String name, String desc, String signature, Object value) {
    this.access = access;
    this.name = name;
    this.descriptor = desc;
    this.signature = signature;
    this.value = value;
  }

  public AnnotationSink visitAnnotation(String desc, boolean visible) {
    return null;
  }

  public void visitAttribute(ClassAttribute attribute) {
  }

  public void visitEnd() {
  }

  void applyTo(ClassSink sink) {
    FieldSink fv = sink.visitField(access, name, descriptor, signature, value);
    if (fv != null)
      fv.visitEnd();
  }
}
