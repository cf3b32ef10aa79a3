/*
 * Builds the visitor chain that instruments one managed class. package-info classes get only
 * PackageInfoVisitor. Other classes run from SerialVersionUIDAdder through
 * SynchronizedClassVisitor and the static initializer wrapper down to ProxyClassVisitor, which
 * reports ClassInfo to the collector.
 */
package com.talnolio.javarebel;

class InstrumentingFactory implements ProcessorBuilder {
  private final RebelContext runtime;
  private final ClassInfoCollector classInfoCollector;
  private final String className;

  InstrumentingFactory(RebelContext runtime, String className, ClassInfoCollector classInfoCollector) {
    this.runtime = runtime;
    this.className = className;
    this.classInfoCollector = classInfoCollector;
  }
  
  public ClassSink build(ClassSink processor) {
    String classPath = className.replace('.', '/');
    
    // package-info classes only get a pass-through visitor
    if (classPath.endsWith("package-info"))
      return new PackageInfoVisitor(this, processor);

    ClassBytesWriter writer = new ClassBytesWriter();
    
    // Replacing the static initializer is allowed only when classes can be redefined but
    // ClassRedefiner is not available.
    boolean allowJSRReplacement = ProductInfo.canRedefineClass() && !ClassRedefiner.isAvailable();
    ClassSink inj = new ProxyClassVisitor(
      ParamLocalTrackingVisitor.wrapIfEnabled(!ProductInfo.isCheckBytecode(), processor), 
      classPath,
      classInfoCollector, writer, ProductInfo.shouldPollClassChanges());
    ClassSink staticInitInjector = StaticInitInjector.wrap(allowJSRReplacement, inj, classPath);
    
    ClassSink synchTest = new SynchronizedClassVisitor(staticInitInjector);
    ClassSink writer3 = new SerialVersionUIDAdder(synchTest);
    
    // The same ClassBytesWriter handed to ProxyClassVisitor is paired here with the outermost
    // visitor.
    return new ClassVisitorAdapter(writer, writer3);
  }
  
}
