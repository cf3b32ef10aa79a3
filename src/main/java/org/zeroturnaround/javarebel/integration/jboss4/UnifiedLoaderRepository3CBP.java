/*
 * Replaces the body of getPackageClassLoaders so that it returns the repository's classLoaders
 * field directly. Any caching or package filtering the original body performed is dropped.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class UnifiedLoaderRepository3CBP extends JavassistClassBytecodeProcessor {  
  
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("java.util");

    //remove the caching from the method body, always return the current class loaders
    CtMethod m = cc.getDeclaredMethod("getPackageClassLoaders");
    // The parameters are ignored, so callers get the same collection for every package.
    m.setBody("{return classLoaders;}");
  }
  
}
