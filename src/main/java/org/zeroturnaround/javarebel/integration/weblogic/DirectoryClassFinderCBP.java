/*
 * Empties the body of a declared indexFiles method so that calling it does nothing; without such a
 * method, the class is unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DirectoryClassFinderCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    try {
      // No implementation => do not index files

       CtMethod m = cc.getDeclaredMethod("indexFiles");
       // Nothing of the original body remains, so any side effect of indexing is gone for every
       // caller.
       m.setBody("{}");
    }
    catch (NotFoundException e){
      // Skip if absent
    }
  }
}
