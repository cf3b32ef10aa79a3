package org.zeroturnaround.javarebel.integration.commonsbeanutils;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes each PropertyUtilsBean a ClassEventListener, registered weakly, that drops its cached
 * property descriptors when a class is reloaded.
 */
public class PropertyUtilsBeanCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("java.lang.ref");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.ClassEventListener"));

    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      constructors[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(new WeakReference($0));");
    }
    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        "  return ClassEventListener.PRIORITY_DEFAULT;" +
        "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class clazz) {" +
        "  if (eventType != ClassEventListener.EVENT_RELOADED) return;" +
        "  clearDescriptors();" +
        "  LoggerFactory.getInstance().log(\"Reloading commons-beanutils cache for: \" + clazz);" +
        "}", ctClass));
  }
}
