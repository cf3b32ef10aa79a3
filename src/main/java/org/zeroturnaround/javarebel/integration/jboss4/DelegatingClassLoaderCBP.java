/*
 * Patches a class loader's loadClass(String, boolean) so that, while its standard field is false,
 * class names starting with the locator prefix or containing "$$" are resolved through the
 * superclass loadClass. All other names still go through the original body.
 */
package org.zeroturnaround.javarebel.integration.jboss4;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DelegatingClassLoaderCBP extends JavassistClassBytecodeProcessor {
  
  private static final String REBEL_LOCATER_PREFIX = "com.talnolio.javarebel.gen.RebelLocator$$";
  
  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    
    CtMethod m = cc.getDeclaredMethod("loadClass", pool.get(new String[] {"java.lang.String", "boolean"}));
    // The guard runs before the original body, so matching names never reach it. The standard flag
    // and the name test must both pass before the original body is skipped.
    m.insertBefore("{ " +
      " if (!standard && ($1.startsWith(\"" + REBEL_LOCATER_PREFIX + "\") || $1.indexOf(\"$$\") != -1)) { " +      
      "   return super.loadClass($1, $2); " +      
      " }" +
      "}");
    
  }
}
