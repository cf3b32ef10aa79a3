package com.talnolio.javarebel;

/**
 * Builds the same visitor as CorbaObjectStreamFactory, so both stream-class variants are handled
 * alike.
 */
final class RmiObjectStreamFactory implements ProcessorFactory {
  public BytecodeVisitor build(BytecodeVisitor intf) {
    return new ObjectStreamClassVisitor(intf);
  }
}
