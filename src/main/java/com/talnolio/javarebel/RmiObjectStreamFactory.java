/*
 * Wraps a sink in an ObjectStreamClassVisitor, the same chain CorbaObjectStreamFactory builds.
 */
package com.talnolio.javarebel;

final class RmiObjectStreamFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink intf) {
    return new ObjectStreamClassVisitor(intf);
  }
}
