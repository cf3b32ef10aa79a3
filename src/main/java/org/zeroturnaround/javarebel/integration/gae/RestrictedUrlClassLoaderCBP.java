/*
 * Appends code to each constructor of the processed class loader. Each finished instance is
 * registered with JavaRebel, using a `RestrictedClassResourceSource` built around that instance.
 */
package org.zeroturnaround.javarebel.integration.gae;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers every constructed class loader with JavaRebel, backed by a
 * <code>RestrictedClassResourceSource</code>
 */
public class RestrictedUrlClassLoaderCBP extends JavassistClassBytecodeProcessor {

  /**
   * {@inheritDoc}
   * 
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader, org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool pool, ClassLoader loader, CtClass ctClass) throws Exception {
    // These imports let the injected source name `IntegrationFactory` and
    // `RestrictedClassResourceSource` without packages.
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.generic");
    
    CtConstructor[] ctors = ctClass.getConstructors();
    for (int i = 0; i < ctors.length; i++) {
      // `$0` is the new loader. Plain `insertAfter` means registration happens only when the
      // constructor returns normally.
      ctors[i].insertAfter("{" +
          "  IntegrationFactory.getInstance().registerClassLoader($0, new RestrictedClassResourceSource($0));" +
          "}");
    }
  }
}
