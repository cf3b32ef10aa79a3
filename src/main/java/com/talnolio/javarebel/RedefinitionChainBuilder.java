/*
 * Wraps a given ClassSink in a chain of class visitors for one class. The chain is configured from
 * the ReloadableClass's rebel and classInfo and from the VersionContext, name and checkEnabled
 * given at construction.
 */
package com.talnolio.javarebel;

class RedefinitionChainBuilder implements ProcessorBuilder {

  private final ReloadableClass rebelContext;
  private final VersionContext context;
  private final String name;
  private final boolean checkEnabled;

  RedefinitionChainBuilder(ReloadableClass rebelContext, VersionContext context, String name, boolean checkEnabled) {
    this.rebelContext = rebelContext;
    this.context = context;
    this.name = name;
    this.checkEnabled = checkEnabled;
  }

  /**
   * Three wrappers are conditional: StaticInitInjector.wrap, DeferredMethodVisitor.wrapIfNeeded
   * and ParamLocalTrackingVisitor.wrapIfEnabled each get a flag from a ClassRedefiner capability
   * or from the inverted check-bytecode setting, so the chain depends on the JVM and the
   * configuration.
   */
  public ClassSink build(ClassSink sink) {
    ClassSink sv;

    // The chain is assembled from the innermost writer (the sink) outwards
    sv = new SerialVersionUIDAdder(
            new SynchronizedClassVisitor(
              new ClassInitClassVisitor(
                StaticInitInjector.wrap(!ClassRedefiner.isStaticInitSupported(),
                  new RebelClassWriter(
                    new ProxyClassWriter(
                      DeferredMethodVisitor.wrapIfNeeded(!ClassRedefiner.isDeferredMethodSupported(),
                        ParamLocalTrackingVisitor.wrapIfEnabled(!ProductInfo.isCheckBytecode(),
                          sink),
                        context),
                      name, context, checkEnabled),
                    rebelContext.rebel),
                  name),
                rebelContext.classInfo)));

    return sv;
  }

}
