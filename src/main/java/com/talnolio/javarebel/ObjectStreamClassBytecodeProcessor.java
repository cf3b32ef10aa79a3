package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Registered by BytecodeProcessorRegistry; returns the bytes unchanged.
 */
class ObjectStreamClassBytecodeProcessor implements ClassBytecodeProcessor {
  public byte[] process(ClassLoader classLoader, String className, byte[] bytecode) {
    return bytecode;
  }
}
