/*
 * Patches class loaders whose direct superclass is URLClassLoader. Constructors that call super
 * set classBlacklist to a synchronized NopSet. Each add call inside getResourceLocally runs only
 * when the integration reports the resource as replaced for this loader; otherwise false is used
 * as its result. Other loaders are left alone, and a class without getResourceLocally gets only
 * the constructor change.
 */
package org.zeroturnaround.javarebel.integration.jboss3;

import java.net.URLClassLoader;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Disables the class blacklist and guards the "add" calls in getResourceLocally() with JRebel's resource check.
 */
public class UnifiedClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool pool, ClassLoader cld, CtClass clazz) throws Exception {
    // only instrument loaders that directly extend URLClassLoader
    if (!URLClassLoader.class.getName().equals(clazz.getSuperclass().getName())) {
      return;
    }

    pool.importPackage("java.util");
    pool.importPackage("org.zeroturnaround.javarebel");
    pool.importPackage("org.zeroturnaround.javarebel.integration.util");

    CtConstructor cons[] = clazz.getDeclaredConstructors();
    for (int i = 0; i < cons.length; i++) {
      // Constructors that delegate to this(...) are skipped, because the constructor they call
      // does the assignment, so it happens once per object. insertAfter places it after the
      // original body, so it replaces whatever that body assigned.
      if (cons[i].callsSuper()) {
        cons[i].insertAfter("{" +
          "  classBlacklist = Collections.synchronizedSet(new NopSet());" +
          "}");
      }
    }

    try {
      CtMethod grlMethod = clazz.getDeclaredMethod("getResourceLocally");
      grlMethod.instrument(new ExprEditor() {
        public void edit(MethodCall method) throws CannotCompileException {
          // The match is on the method name only, so every add call in the method is wrapped
          // whatever its receiver. $1 is cast to String for the check, and $proceed($$) makes the
          // original call.
          if ("add".equals(method.getMethodName())) {
            method.replace("{" +
              "  if (IntegrationFactory.getInstance().isResourceReplaced(this, (String)$1))" +
              "    $_ = $proceed($$);" +
              "  else" +
              "    $_ = false;" +
              "}");
          }
        }
      });
    } catch (NotFoundException ex) {}
  }
}
