/*
 * Filtering visitor for package-info classes that keeps the factory that created it.
 */
package com.talnolio.javarebel;

class PackageInfoVisitor extends ClassFilterVisitor {

  private final InstrumentingFactory factory;

  PackageInfoVisitor(InstrumentingFactory factory, ClassSink result) {
    super(result);
    this.factory = factory;
  }
}
