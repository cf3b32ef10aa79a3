/*
 * Builds a two-step chain: a RebelClassWriter for the context's rebel, placed over a
 * ClassVisitorAdapter that joins the class bytes writer to the given sink.
 */
package com.talnolio.javarebel;

class TransformerChainBuilder implements ProcessorBuilder {

  private final ReloadableClass rebelContext;
  private final ClassBytesWriter classData;

  TransformerChainBuilder(ReloadableClass rebelContext, ClassBytesWriter classData) {
    this.rebelContext = rebelContext;
    this.classData = classData;
  }

  public ClassSink build(final ClassSink sink) {
    ClassVisitorAdapter cv = new ClassVisitorAdapter(classData, sink);
    RebelClassWriter rcw = new RebelClassWriter(cv, rebelContext.rebel);
    return rcw;
  }

}
