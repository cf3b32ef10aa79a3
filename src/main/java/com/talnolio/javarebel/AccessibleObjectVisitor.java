package com.talnolio.javarebel;

/**
 * Built by its factory; passes the class through unchanged.
 */
class AccessibleObjectVisitor extends ClassFilterVisitor {
  AccessibleObjectVisitor(ClassSink sink) {
    super(sink);
  }
}
