/*
 * Supplies a single RebelClassWriter around the given sink, used when loadRenamedClass transforms
 * renamed class bytes.
 */
package com.talnolio.javarebel;

class RuntimeVisitorFactory implements ProcessorBuilder {
  private final RebelContext runtime;
  
  RuntimeVisitorFactory(RebelContext runtime) {
    this.runtime = runtime;
  }

  public ClassSink build(ClassSink result) {
    ClassSink classWriter = new RebelClassWriter(result, this.runtime);

    return classWriter;
  }
}
