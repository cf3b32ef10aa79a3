/*
 * Patches a class loader's declared defineClass method after first applying the findClass and
 * resource patches of the superclass. Inside it, each call to a method named defineClass is
 * replaced. The replacement first tries loadClass on the same name. If that throws
 * ClassNotFoundException, or returns a class that this loader itself loaded, the class is defined
 * through IntegrationFactory's defineReloadableClass instead. A class that another loader supplies
 * is returned as it is.
 */
package org.zeroturnaround.javarebel.integration.clojure;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class ClojureDynamicClassLoaderCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);
    cp.importPackage("org.zeroturnaround.javarebel");
    
    // The lookup is by name alone, so a loader class that declares no defineClass makes
    // getDeclaredMethod throw NotFoundException, and process fails.
    CtMethod defineClass = ctClass.getDeclaredMethod("defineClass");
    defineClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("defineClass".equals(m.getMethodName())) {
          // In the replacement source, $1 and $2 are the first two arguments of the replaced call
          // and $_ is the value it yields, so the original defineClass call is never made.
          String code = "{" +
            "  boolean found = false;" +
            // First try to resolve the class through regular loading
            "  try {" +
            "    $_ = this.loadClass($1);" +
            "    found = true;" +
            "  } catch (ClassNotFoundException e) {}" +
            // If the class is not found or was loaded by this classloader,
            // define it through JRebel
            "  if (!found || $_.getClassLoader() == this) {" +
            "    $_ = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, null);" +
            "  }" +
            "}";
          m.replace(code);
        }
      }
    });
  }

}
