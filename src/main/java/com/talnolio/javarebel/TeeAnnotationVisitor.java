/*
 * Duplicates one annotation stream into two sinks, calling first before second each time. Nested
 * annotations and array values open a child on each sink and wrap both children in a new tee with
 * the same parent, so the whole annotation tree reaches both sinks.
 */
package com.talnolio.javarebel;

class TeeAnnotationVisitor
  implements AnnotationSink
{
  private final AnnotationSink first;
  private final AnnotationSink second;
  private final TeeClassVisitor parent;
  
  public TeeAnnotationVisitor(TeeClassVisitor item, AnnotationSink first, AnnotationSink second)
  {
    parent = item;
    this.first = first;
    this.second = second;
  }
  
  public void putValue(String name, Object value) {
    first.putValue(name, value);
    second.putValue(name, value);
  }
  
  /**
   * For example, an array inside an annotation yields a tee over the two array sinks, and each
   * element then goes to both.
   */
  public AnnotationSink nestedAnnotation(String name, String desc) {
    final AnnotationSink firstNested = first.nestedAnnotation(name, desc);
    final AnnotationSink secondNested = second.nestedAnnotation(name, desc);
    return new TeeAnnotationVisitor(parent, firstNested, secondNested);
  }
  
  public AnnotationSink arrayValue(String name) {
    final AnnotationSink firstNested = first.arrayValue(name);
    final AnnotationSink secondNested = second.arrayValue(name);
    return new TeeAnnotationVisitor(parent, firstNested, secondNested);
  }
  
  public void visitEnd() {
    first.visitEnd();
    second.visitEnd();
  }
  
  public void putEnum(String name, String desc, String value) {
    first.putEnum(name, desc, value);
    second.putEnum(name, desc, value);
  }
}
