/*
 * Sends method events to the first chain through the superclass and copies annotation events and
 * attributes to the second. Each annotation call opens a sink on both chains and joins them with
 * TeeAnnotationVisitor; events not overridden here reach only the first chain.
 */
package com.talnolio.javarebel;

public class TeeClassVisitor extends DelegatingMethodVisitor
{
  private final ClassVisitorChain second;
  
  public TeeClassVisitor(ClassVisitorChain first, ClassVisitorChain pSecond) {
    super(first);
    second = pSecond;
  }
  
  public AnnotationSink visitAnnotation(String desc, boolean visible)
  {
    return new TeeAnnotationVisitor(this, super.visitAnnotation(desc, visible), second.visitAnnotation(desc, visible));
  }
  

  public AnnotationSink visitAnnotationDefault()
  {
    return new TeeAnnotationVisitor(this, super.visitAnnotationDefault(), second.visitAnnotationDefault());
  }
  
  public AnnotationSink visitParameterAnnotation(int typeRef, String desc, boolean visible)
  {
    return new TeeAnnotationVisitor(this, super.visitParameterAnnotation(typeRef, desc, visible), second.visitParameterAnnotation(typeRef, desc, visible));
  }
  
  public void visitAttribute(ClassAttribute attribute)
  {
    // Unlike annotations, attributes reach the second chain before the first.
    second.visitAttribute(attribute);
    super.visitAttribute(attribute);
  }
}
