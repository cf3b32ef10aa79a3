package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registered by BytecodeProcessorRegistry; lookup(Class, boolean) gives a reloaded class a
 * descriptor built after its reload instead of the one cached before it.
 */
class ObjectStreamClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass c) throws Exception {
    CtMethod lookup = c.getDeclaredMethod("lookup", new CtClass[] {classPool.get("java.lang.Class"), CtClass.booleanType});
    lookup.insertAfter("{" +
                       "  if ($_ != null && com.talnolio.javarebel.ObjectStreamClassCache.isReloaded($1)) {" +
                       "    Object d = com.talnolio.javarebel.ObjectStreamClassCache.get($1);" +
                       "    if (d == null) {" +
                       "      d = new java.io.ObjectStreamClass($1);" +
                       "      com.talnolio.javarebel.ObjectStreamClassCache.put($1, d);" +
                       "    }" +
                       "    $_ = (java.io.ObjectStreamClass) d;" +
                       "  }" +
                       "}");
  }
}
