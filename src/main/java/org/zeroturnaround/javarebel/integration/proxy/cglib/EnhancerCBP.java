package org.zeroturnaround.javarebel.integration.proxy.cglib;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * An enhancer counts as reloadable when its superclass or an interface is.
 */
public class EnhancerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    ctClass.addMethod(CtNewMethod.make(
        "protected boolean __isReloadable() {" +
        "  Reloader reloader = ReloaderFactory.getInstance();" +
        "  if (superclass != null && reloader.isReloadableClass(superclass))" +
        "    return true;" +
        "  if (interfaces != null)" +
        "    for (int i = 0; i < interfaces.length; i++)" +
        "      if (reloader.isReloadableClass(interfaces[i]))" +
        "        return true;" +
        "  return false;" +
        "}", ctClass));
  }
}
