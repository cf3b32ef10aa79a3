package org.zeroturnaround.javarebel.integration.clojure;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

public class ClojureDynamicClassLoaderCBP extends FindClassClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    super.process(classPool, classLoader, ctClass);
    
    // Lets the replacement code below refer to IntegrationFactory without its package name.
    classPool.importPackage("org.zeroturnaround.javarebel");
    
    ctClass.getDeclaredMethod("defineClass").instrument(
      new org.zeroturnaround.bundled.javassist.expr.ExprEditor() {
        public void edit(org.zeroturnaround.bundled.javassist.expr.MethodCall m)
            throws org.zeroturnaround.bundled.javassist.CannotCompileException {
          if ("defineClass".equals(m.getMethodName())) {

            // A class another loader already serves is reused as is; only an unknown name, or one
            // this loader owns, is defined as reloadable from the name and bytes.
            m.replace("{" +
                "  boolean found = false;" +
                "  try {" +
                "    $_ = this.loadClass($1);" +
                "    found = true;" +
                "  } catch (ClassNotFoundException e) {}" +
                "  if (!found || $_.getClassLoader() == this) {" +
                "    $_ = IntegrationFactory.getInstance().defineReloadableClass(this, $1, $2, null);" +
                "  }" +
                "}");

          }
        }
      }
    );
  }
}
