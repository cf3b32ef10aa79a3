/*
 * Rewrites a class loader's bytecode so that each new instance registers itself with the
 * integration. It is paired with a ConfluenceClassResourceSource over the same loader. Its
 * findClass is also changed to offer already loaded and reloadable classes before running its own
 * lookup.
 */
package org.zeroturnaround.javarebel.integration.confluence;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JarClassLoaderCBP extends JavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {

    CtConstructor[] ctConstructors = ctClass.getConstructors();
    for (int i = 0; i < ctConstructors.length; i++) {
      // insertAfter appends to every constructor, so $0, the new loader, is fully constructed when
      // it is registered.
      ctConstructors[i].insertAfter(
        "org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" + 
        "  .registerClassLoader($0,     new org.zeroturnaround.javarebel.integration.confluence.ConfluenceClassResourceSource($0));");
    }

    CtMethod ctMethod = ctClass.getMethod("findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // The inserted block runs before the original body while holding the loader's lock, and $1 is
    // the requested name. A class this loader already defined is returned first, so the same name
    // is not defined twice. The original findClass body runs only when both lookups give null.
    ctMethod.insertBefore("{" +
      "   synchronized ($0) {" +
      "      Class result = " + 
      "       findLoadedClass($1);" +
      "      if (result != null)" +
      "        return result;" +
      "      result = " +
      "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
      "          .findReloadableClass($0, $1);" +
      "      if (result != null)" +
      "        return result;" +
      "    }" +
      "}"
    );

  }

}
