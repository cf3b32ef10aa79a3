package org.zeroturnaround.javarebel.integration.support;

import org.zeroturnaround.bundled.javassist.ByteArrayClassPath;
import org.zeroturnaround.bundled.javassist.ClassClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * A ClassBytecodeProcessor written with javassist: the class comes in as a CtClass, read from
 * the given bytecode; the other classes are looked up in the host loader, then in the agent's.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public byte[] process(ClassLoader classLoader, String className, byte[] bytecode) {
    String name = className.replace('/', '.');
    ClassPool pool = new ClassPool(false);
    pool.appendClassPath(new ByteArrayClassPath(name, bytecode));
    if (classLoader != null) {
      pool.appendClassPath(new LoaderClassPath(classLoader));
    }
    pool.appendClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
    pool.appendSystemPath();
    try {
      CtClass ctClass = pool.get(name);
      process(pool, classLoader, ctClass);
      return ctClass.toBytecode();
    } catch (RuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public abstract void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception;

}
