package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * A generator whose class is built from a reloadable class does not use cglib's cache of
 * generated classes, so after a reload a new class is generated from the current version.
 * Subclass processors (EnhancerCBP, FastClassGeneratorCBP) say when that is.
 */
public class AbstractClassGeneratorCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ctClass.addMethod(CtNewMethod.make("protected boolean __isReloadable() { return false; }", ctClass));
    CtMethod create = ctClass.getDeclaredMethod("create", new CtClass[] {cp.get("java.lang.Object")});
    create.insertBefore("if (__isReloadable()) useCache = false;");
  }
}
