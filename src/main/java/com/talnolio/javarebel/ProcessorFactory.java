/*
 * Wraps the given sink in a fixed chain of adapters, innermost first: RelinkAdapter,
 * ContextAdapter, ClassInfoAdapter, WrappingAdapter, then ClassVisitorAdapter, which also receives
 * the shared collector. The owner supplies the declared class name, the context and the class
 * info.
 */
package com.talnolio.javarebel;

class ProcessorFactory implements ProcessorBuilder {

    private final ClassBytesWriter collector;
    private final ReloadableClass owner;

    ProcessorFactory(ReloadableClass owner, ClassBytesWriter collector) {
        this.owner = owner;
        this.collector = collector;
    }

    public ClassSink build(ClassSink output) {
        return new ClassVisitorAdapter(collector, new WrappingAdapter(
          new ClassInfoAdapter(new ContextAdapter(new RelinkAdapter(output, owner.classInfo.getDeclaredClass().name,
                                                    new RebelContextAdapter(owner)), owner.rebel), owner.classInfo)));
    }
}
