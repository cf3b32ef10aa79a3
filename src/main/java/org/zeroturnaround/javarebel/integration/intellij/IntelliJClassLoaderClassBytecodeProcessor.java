/*
 * Rewrites a class loader's bytecode so that each constructor registers the new loader with the
 * integration, using a FindResourceClassResourceSource over that same loader. It also changes
 * _findClass so that it returns a class this loader has already loaded, or else a reloadable one,
 * before its original body runs.
 */
package org.zeroturnaround.javarebel.integration.intellij;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Registers IntelliJ class loaders with JRebel and lets _findClass() look up reloadable classes first.
 */
public class IntelliJClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cld, CtClass clazz) throws Exception {
    // defrost lets Javassist modify the CtClass again if an earlier toBytecode or toClass call had
    // frozen it.
    clazz.defrost();
    CtConstructor cons[] = clazz.getConstructors();
    for (int i = 0; i < cons.length; i++) {
      // insertAfter code runs when a constructor returns normally, so $0 is a fully built loader
      // by the time it is registered.
      cons[i].insertAfter("org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        "  .registerClassLoader($0," +
        "     new org.zeroturnaround.javarebel.integration.generic.FindResourceClassResourceSource($0));");
    }

    CtMethod findClassMethod = clazz.getMethod("_findClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    // While holding the loader's monitor, a class this loader already defined is returned first,
    // then a reloadable one. The original _findClass body runs only when both lookups give null.
    findClassMethod.insertBefore("{" +
      "   synchronized ($0) {" +
      "      Class result =" +
      "        findLoadedClass($1);" +
      "      if (result != null)" +
      "        return result;" +
      "      result =" +
      "         org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
      "          .findReloadableClass($0, $1);" +
      "      if (result != null)" +
      "        return result;" +
      "    }" +
      "}");
  }
}
