package org.zeroturnaround.javarebel.integration.sap;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Leaves file and jar URLs, which the agent's directories and jars are, to the JDK's own
 * handlers instead of NetWeaver's.
 */
public class SapSystemURLStreamHandlerFactoryCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    CtMethod m = ctClass.getDeclaredMethod("createURLStreamHandler", new CtClass[] {cp.get("java.lang.String")});
    m.insertBefore("if (\"file\".equals($1) || \"jar\".equals($1)) return null;");
  }
}
