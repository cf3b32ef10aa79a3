package com.talnolio.javarebel;

/**
 * Wraps the given visitor in an AccessibleObjectVisitor. It keeps no state between builds.
 */
final class AccessibleObjectFactory implements ProcessorFactory {
  public BytecodeVisitor build(BytecodeVisitor intf) {
    return new AccessibleObjectVisitor(intf);
  }
}
