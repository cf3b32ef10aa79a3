/*
 * Wraps the incoming class sink in an AccessibleObjectVisitor and returns it.
 */
package com.talnolio.javarebel;

final class AccessibleObjectFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink intf) {
    return new AccessibleObjectVisitor(intf);
  }
}
