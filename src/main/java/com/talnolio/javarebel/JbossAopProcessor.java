package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Processor of org/jboss/aop/standalone/Agent (JbossAopTransformer); returns the bytes unchanged.
 */
public class JbossAopProcessor implements ClassBytecodeProcessor {
  public byte[] process(ClassLoader classLoader, String className, byte[] bytecode) {
    return bytecode;
  }
}
