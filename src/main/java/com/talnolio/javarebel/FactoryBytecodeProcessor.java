package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Runs the class bytes through the visitor chain its factory builds.
 */
public class FactoryBytecodeProcessor implements ClassBytecodeProcessor {
  private final ProcessorBuilder factory;

  public FactoryBytecodeProcessor(ProcessorBuilder factory) {
    this.factory = factory;
  }

  public byte[] process(ClassLoader classLoader, String className, byte[] bytecode) {
    return BytecodeTransformer.transformClassFlagged(bytecode, factory);
  }
}
