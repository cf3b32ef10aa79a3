/*
 * Instruments the getProxyClass method of the given class. A local named interfaces is added and
 * assigned from the second argument at method entry, then ProxyClassEditor rewrites calls in the
 * body. The local must be declared and assigned before instrument runs, because the replacement
 * source refers to it by name.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class ProxyClassProcessor extends JavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader loader, CtClass ctClass)
      throws Exception {
    CtMethod get = ctClass.getDeclaredMethod("getProxyClass");
    try {
      // The array type's name comes from Class.forName, cached in classArrayClass, and is then
      // resolved in the pool as the local's type.
      get.addLocalVariable("interfaces", classPool.get((classArrayClass == null ?
          classArrayClass = Class.forName("[Ljava.lang.Class;") :
          classArrayClass).getName()));
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
    get.insertBefore("interfaces = $2;");
    get.instrument(new ProxyClassEditor(this));
  }

  static Class classArrayClass;
  static Class monitorClass;
  static Class proxyHelperClass;
}
