/*
 * Rewrites every write to a field named result inside each method named compile. Non-null,
 * non-empty values are logged first, and then the store happens as before.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class CompilerForJDTCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    // Each overload named compile is instrumented, since getDeclaredMethods returns all of them.
    for (CtMethod method : cc.getDeclaredMethods()) {
      if ("compile".equals(method.getName())) {
        method.instrument(
          new ExprEditor() {
            public void edit(FieldAccess f) throws CannotCompileException {
              // Log every non-empty value written to the result field
              if ("result".equals(f.getFieldName()) && f.isWriter()) {
                // Here $1 is the value being assigned and $proceed($1) performs the original
                // store, so null and empty values still reach the field; only the logging is
                // filtered.
                f.replace(
                    "{" +
                    "  if ($1 != null && !\"\".equals($1))" +
                    "    LoggerFactory.getInstance().log(\"<Weblogic-CompilerForJDT>: \" + $1);" +
                    "  $proceed($1);" +
                    "}"
                  );
              }
            }
          }
        );
      }
    }
  }

}
