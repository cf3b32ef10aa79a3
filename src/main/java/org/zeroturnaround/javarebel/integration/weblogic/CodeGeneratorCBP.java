/*
 * Appends trace logging of the value that generateCode returns, so generated code shows up when
 * trace is enabled.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CodeGeneratorCBP extends JavassistClassBytecodeProcessor {
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    CtMethod generateCode = cc.getDeclaredMethod("generateCode");
    // $_ is the return value; the isTraceEnabled check avoids building the string otherwise, and a
    // missing generateCode makes process throw.
    generateCode.insertAfter(
        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  if (log.isTraceEnabled())" +
        "    log.trace(\"Weblogic: Generated code: \" + $_);" +
        "}"
      );
  }
}
