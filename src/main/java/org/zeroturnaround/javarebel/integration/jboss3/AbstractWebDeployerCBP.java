/*
 * Rewrites getCompileClasspath so that each java.util.HashSet it creates becomes a LinkedHashSet,
 * which keeps the collected entries in insertion order. A class without that method is skipped.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import java.util.HashSet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Replaces the HashSet created in getCompileClasspath() with a LinkedHashSet so that the order is preserved.
 */
public class AbstractWebDeployerCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cld, final CtClass clazz) throws Exception {
    try {
      CtMethod m =  clazz.getDeclaredMethod("getCompileClasspath");
      // instrument calls edit for each new expression in the method body.
      m.instrument(new ExprEditor() {
        public void edit(NewExpr e) throws CannotCompileException {
          // The match is on the exact class name, so subclasses of HashSet and other new
          // expressions keep their original code.
          if (HashSet.class.getName().equals(e.getClassName())) {
            e.replace("{" +
              "  $_ = new java.util.LinkedHashSet();" + 
              "}");
          }
        }
      });
    } catch (NotFoundException ex) {}
  }
}
