package com.talnolio.javarebel;

import org.objectweb.asm.TypePath;

/**
 * The type-annotation event shared by class, field and method visitors, declared once so that a class
 * implementing several of them (ClassVisitorSkeleton) inherits one default.
 */
public interface VisitorBase {
  default AnnotationSink visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
    return null;
  }
}
