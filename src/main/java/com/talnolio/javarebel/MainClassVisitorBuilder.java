/*
 * Wraps each parent sink it is given in a new MainClassVisitor built around it.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.java4.MainClassVisitor;

final class MainClassVisitorBuilder implements ProcessorBuilder {
  public ClassSink build(ClassSink parent) {
    return new MainClassVisitor(parent);
  }
}
