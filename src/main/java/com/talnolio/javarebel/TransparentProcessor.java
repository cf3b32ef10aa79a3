/*
 * Rewrites class bytes through a visitor chain. The reader feeds the builder's visitors, which
 * wrap a filter that writes into a writer seeded from that same reader. Any failure is rethrown
 * through AgentLocator.errorEchoAndWrap.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class TransparentProcessor implements ClassBytecodeProcessor {

    private ProcessorBuilder builder;

    public TransparentProcessor(ProcessorBuilder builder) {
        this.builder = builder;
    }

    public byte[] process(ClassLoader classLoader, String className, byte[] data) {
        try {
            ClassByteReader reader = new ClassByteReader(data);
            BytecodeClassWriter writer = new BytecodeClassWriter(reader, 1);
            reader.accept(builder.build(new ClassFilterVisitor(writer)), 4);
            return writer.toByteArray();
        } catch (Throwable t) {
            throw AgentLocator.errorEchoAndWrap(t);
        }
    }

}
