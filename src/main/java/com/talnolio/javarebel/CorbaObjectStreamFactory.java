/*
 * Wraps a sink in an ObjectStreamClassVisitor, the same chain RmiObjectStreamFactory builds.
 */
package com.talnolio.javarebel;

final class CorbaObjectStreamFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink intf) {
    return new ObjectStreamClassVisitor(intf);
  }
}
