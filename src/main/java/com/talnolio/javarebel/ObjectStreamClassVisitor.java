package com.talnolio.javarebel;

/**
 * Built by its factory; passes the class through unchanged.
 */
class ObjectStreamClassVisitor extends ClassFilterVisitor {
  ObjectStreamClassVisitor(ClassSink sink) {
    super(sink);
  }
}
