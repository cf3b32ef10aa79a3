package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A FastClass generator counts as reloadable when its type is.
 */
public class FastClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make(
        "protected boolean __isReloadable() {" +
        "  return type != null && org.zeroturnaround.javarebel.ReloaderFactory.getInstance().isReloadableClass(type);" +
        "}", ctClass));
  }
}
