package org.zeroturnaround.javarebel;

/**
 * Rewrites the bytecode of a class as it is loaded. The class name comes in slash form
 * ("a/b/C"); the result is the new bytecode.
 */
public interface ClassBytecodeProcessor {

  byte[] process(ClassLoader classLoader, String className, byte[] bytecode);

}
