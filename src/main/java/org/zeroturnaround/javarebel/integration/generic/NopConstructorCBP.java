/*
 * Adds to each processed class a constructor taking one Nop argument, reached through a single
 * shared instance; the constructor chains to the superclass's Nop constructor unless the
 * superclass is Object.
 */
package org.zeroturnaround.javarebel.integration.generic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class NopConstructorCBP extends JavassistClassBytecodeProcessor {
  private static final JavassistClassBytecodeProcessor INSTANCE = new NopConstructorCBP();

  public static JavassistClassBytecodeProcessor getInstance() {
    return INSTANCE;
  }

  private NopConstructorCBP() {
  }

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Interfaces and annotations cannot have constructors, and enums are skipped as well.
    if (ctClass.isInterface() || ctClass.isAnnotation() || ctClass.isEnum()) {
      return;
    }
    CtClass[] params = classPool.get(new String[]{Nop.class.getName()});
    CtConstructor constructor;
    // Object has no Nop constructor, so the body is empty and the implicit super() call is used.
    if (Object.class.getName().equals(ctClass.getSuperclass().getName())) {
      constructor = CtNewConstructor.make(params, null, "{}", ctClass);
    } else {
      // Passes the Nop argument on to the superclass constructor with the same parameters, so the
      // superclass must already have one.
      constructor = CtNewConstructor.make(params, null, ctClass);
    }
    ctClass.addConstructor(constructor);
  }
}
