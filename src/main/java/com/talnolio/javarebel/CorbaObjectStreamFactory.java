package com.talnolio.javarebel;

/**
 * Builds the same visitor as RmiObjectStreamFactory, so both stream-class variants are handled
 * alike.
 */
final class CorbaObjectStreamFactory implements ProcessorFactory {
  public BytecodeVisitor build(BytecodeVisitor intf) {
    return new ObjectStreamClassVisitor(intf);
  }
}
