package com.talnolio.javarebel;

/**
 * Records the visited class into the ProcessorCache while passing every event on.
 */
final class CachingVisitor extends ClassVisitorAdapter {
  CachingVisitor(ProcessorCache cache, ClassSink next) {
    super(cache, next);
  }
}
