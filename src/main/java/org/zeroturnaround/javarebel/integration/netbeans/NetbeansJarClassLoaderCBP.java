package org.zeroturnaround.javarebel.integration.netbeans;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.generic.FindClassClassBytecodeProcessor;

/**
 * Registers the NetBeans module class loader and makes it ask for reloadable classes first, in
 * findClass and in doLoadClass(package, name), which is where NetBeans defines module classes.
 */
public class NetbeansJarClassLoaderCBP extends FindClassClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    super.process(cp, cl, ctClass);
    CtMethod doLoadClass;
    try {
      doLoadClass = ctClass.getDeclaredMethod("doLoadClass", cp.get(new String[] {"java.lang.String", "java.lang.String"}));
    } catch (NotFoundException e) {
      return;
    }
    doLoadClass.insertBefore("{ synchronized ($0) {" +
        "    Class result = findLoadedClass($2);" +
        "    if (result != null)" +
        "      return result;" +
        "    result = org.zeroturnaround.javarebel.IntegrationFactory.getInstance().findReloadableClass($0, $2);" +
        "    if (result != null)" +
        "      return result;" +
        "}}");
  }
}
