/*
 * Patches a Javassist proxy factory class while it loads, so that the proxy classes it builds are
 * defined as reloadable and are rebuilt when their superclass or interfaces change. process makes
 * the factory a ClassEventListener and adds helper methods that turn the ClassFile into bytes and
 * that define and register the class. It then routes each toClass call in the class-creation
 * method through __define. If __define returns null, the original toClass still runs. Later,
 * onClassEvent calls make again, and the patched name arguments reuse the thisClass name so the
 * new bytecode replaces the existing class.
 */
package org.zeroturnaround.javarebel.integration.proxy.javassist;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class ProxyFactoryCBP extends JavassistClassBytecodeProcessor {

  private static final String methodToBytecode = "__toBytecode";
  
  public void process(ClassPool classPool, ClassLoader loader, CtClass ctclass) throws Exception {
    // The javassist package of the host: plain, or the copy the agent bundles under its own name.
    String name = ctclass.getName();
    // For "org.zeroturnaround.bundled.javassist.util.proxy.ProxyFactory", dropping the trailing
    // "util.proxy.ProxyFactory" gives "org.zeroturnaround.bundled.javassist.", and classFile then
    // becomes "org.zeroturnaround.bundled.javassist.bytecode.ClassFile"; any name without that
    // ending falls back to "javassist.".
    String javassist = name.endsWith("javassist.util.proxy.ProxyFactory")
        ? name.substring(0, name.length() - "util.proxy.ProxyFactory".length()) : "javassist.";
    final String classFile = javassist + "bytecode.ClassFile";
    // These imports let the generated source below use short names such as ByteArrayOutputStream,
    // Logger, ReloaderFactory, IntegrationFactory and WeakUtil.
    classPool.importPackage("java.io");
    classPool.importPackage("java.lang.ref");
    classPool.importPackage("java.util");
    classPool.importPackage("java.net");
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    
    // The interface must be added here because __register passes this as a listener; its
    // onClassEvent and priority methods are only added in implementEventListeners.
    ctclass.addInterface(classPool.get(ClassEventListener.class.getName()));
    
    // The order matters: __define and onClassEvent call __toBytecode, so it must exist before they
    // compile, and the replaced toClass calls need __define to exist already.
    addToBytecode(ctclass, classFile);    
    defineAndRegister(ctclass, classFile);
    implementEventListeners(ctclass, classFile);
  }
  
  private void defineAndRegister(final CtClass ctclass, final String classFile) throws CannotCompileException, NotFoundException {
    final String isReloadableMethod = "__isReloadable";
    // This returns false when superClass is null and interfaces is null or holds no reloadable
    // class; __define then skips the class and the original toClass defines it.
    ctclass.addMethod(CtNewMethod.make(
      "private boolean " + isReloadableMethod + "() " +
      "{" +
      "  Reloader reloader = ReloaderFactory.getInstance();" +
      "  if (superClass != null && reloader.isReloadableClass(superClass))" +
      "    return true;" +
      "  if (interfaces != null)" +
      "    for (int i = 0; i < interfaces.length; i++)" +
      "      if (reloader.isReloadableClass(interfaces[i]))" +
      "        return true;" +
      "  return false;" +
      "}"
    , ctclass));

    final String registerMethod = "__register";
    // The dependencies are the interfaces plus the superclass, so a change to any of them triggers
    // onClassEvent. The listener holds the factory weakly; the class keeps it reachable.
    ctclass.addMethod(CtNewMethod.make(
      "private void " + registerMethod + "(Class klass) " +
      "{" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");" +
      "  log.log(\"Registering class '\" + klass.getName() + \"'\");" +
      "  Class[] dependencies = " + MiscUtil.class.getName() + ".add(interfaces, superClass);" +
      "  WeakUtil.keepWhileReachable(klass, this);" +
      "  ReloaderFactory.getInstance().addDependencyReloadListener(klass, dependencies, WeakUtil.weakCEL(this));" +  
      "}"
    , ctclass));
        
    // __define returns null when the class is not reloadable, when defineReloadableClass yields
    // null, or when anything is thrown; the caller uses that null to fall back to the original
    // toClass.
    final String defineMethod = "__define";
    ctclass.addMethod(CtNewMethod.make(
      "private Class " + defineMethod + "(Object obj, ClassLoader cl, java.security.ProtectionDomain pd) " +
      "{" +
      "  " + classFile + " cf = (" + classFile + ") obj;" +
      "  String name = cf.getName();" +
      "  Class result = null;" +
      "  Logger log = LoggerFactory.getInstance().productPrefix(\"Javassist\");" +
      "  try {" +
      "    if (" + isReloadableMethod + "()) {" +
      "      byte[] bytecode = " + methodToBytecode + "($1);" +
      "      result = IntegrationFactory.getInstance().defineReloadableClass(cl, name, bytecode, pd);" +
      "      if (result != null)" + 
      "        " + registerMethod + "(result);" +
      "      else" +
      "        log.log(\"Could not define reloadable class '\" + name + \"'\");" +
      "    } else {" +
      "      log.log(\"Skipping '\" + name + \"'\");" +
      "    }" +         
      "  } catch (Throwable t) {" +
      "    log.echo(\"Could not define reloadable class '\" + name + \"'\");" +
      "    log.errorEcho(t);" +
      "  }" +
      "  return result;" +
      "}"
    , ctclass));
    
    // createClass3 is tried first; if neither method is declared, the second NotFoundException
    // leaves process and the class gets no further changes.
    CtMethod _createClass = null;
    try {
      _createClass = ctclass.getDeclaredMethod("createClass3");
    } catch (NotFoundException e) {
      _createClass = ctclass.getDeclaredMethod("createClass");
    }
    _createClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("toClass".equals(m.getMethodName())) {
          // The default "$$" forwards the call's own arguments to __define, which fits the
          // three-argument (ClassFile, ClassLoader, ProtectionDomain) toClass.
          String prefix = "$$";
          // The two-argument toClass carries no protection domain, so null is passed for it; the
          // four-argument one (with a neighbor class) passes its loader and domain, and the one
          // with a lookup those of the lookup class; the three-argument one forwards its
          // arguments unchanged.
          String cf = "L" + classFile.replace('.', '/') + ";";
          if (("(" + cf + "Ljava/lang/ClassLoader;)Ljava/lang/Class;").equals(m.getSignature())) {
            prefix = "$1, $2, null";
          } else if (("(" + cf + "Ljava/lang/Class;Ljava/lang/ClassLoader;Ljava/security/ProtectionDomain;)Ljava/lang/Class;").equals(m.getSignature())) {
            prefix = "$1, $3, $4";
          } else if (("(" + cf + "Ljava/lang/invoke/MethodHandles$Lookup;)Ljava/lang/Class;").equals(m.getSignature())) {
            prefix = "$1, $2.lookupClass().getClassLoader(), $2.lookupClass().getProtectionDomain()";
          }
          
          // $_ receives the value of the replaced call, and $proceed($$) runs the original toClass
          // with its original arguments only when __define produced nothing.
          m.replace(
            "{" +
            "  Class result = " + defineMethod + "(" + prefix + ");" +
            "  if (result == null)" +  
            "    result = $proceed($$);" +
            "  $_ = result;" +
            "}"
          );
        }
      }
    });
  }
  
  private void implementEventListeners(final CtClass ctclass, final String classFile) throws CannotCompileException, NotFoundException {
    // The parameter count picks which overrideMethods replacement applies below; it is 0 when the
    // method is not declared, so no overrideMethods call is rewritten.
    final int overrideMethodsArgsLen = getOverrideMethodsArgsLen(ctclass);
    ctclass.getDeclaredMethod("make").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        // The class name is the second constructor argument of the ClassFile, so only $2 is
        // wrapped.
        if (classFile.equals(e.getClassName())) {
          e.replace(
            "$_ = $proceed($1, " + className("$2") + ", $3);"
          );
        }
      }
      public void edit(MethodCall m) throws CannotCompileException {
        String methodName = m.getMethodName();
        // Each rewrite wraps only the argument that carries the class name, at its position for
        // that call, and passes the other arguments through.
        if ("makeConstructors".equals(methodName)) {
          m.replace(
            "$proceed(" + className("$1") + ", $2, $3, " + className("$4") + ");"
          );
        } else
        if ("overrideMethods".equals(methodName) && overrideMethodsArgsLen == 4) {
          m.replace(
            "$_ = $proceed($1, $2, " + className("$3") + ", $4);"
          );
        } else
        if ("overrideMethods".equals(methodName) && overrideMethodsArgsLen == 3) {
          m.replace(
            "$_ = $proceed($1, $2, " + className("$3") + ");"
          );
        } else
        if ("addMethodsHolder".equals(methodName)) {
          m.replace(
            "$proceed($1, $2, " + className("$3") + ", $4);"
          );
        } else
        if ("addSetter".equals(methodName)) {
          m.replace(
            "$proceed(" + className("$1") + ", $2, $3);"
          );
        }
      }
      // Keeps the existing class name once the proxy class has been generated
      private String className(String expr) {
        return "(thisClass != null ? thisClass.getName() : " + expr + ")";
      }
    });
    
    // onClassEvent returns early until a class has been generated. Otherwise, make() builds
    // bytecode under the existing name, which is redefined onto the same Class object and
    // reinitialized, and then thisClass is updated. Failures are only logged.
    ctclass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) " +
      "{" +
      "  if (thisClass == null)" +
      "    return;" +
      "  LoggerFactory.getInstance().productPrefix(\"Javassist\").log(\"Regenerating class '\" + klass.getName() + \"'\");" +
      "  try {" +
      "    " + classFile + " cf = make();" +
      "    byte[] bytecode = " + methodToBytecode + "(cf);" +
      "    IntegrationFactory.getInstance().redefineReloadableClass(klass, bytecode);" +
      "    ReloaderFactory.getInstance().reinitClass(klass);" +
      "    thisClass = klass;" +
      "  } catch (Throwable t) {" +
      "    LoggerFactory.getInstance().errorEcho(t);" +
      "  }" +
      "}"
    , ctclass));
    
    // The priority is set 100 above the default.
    ctclass.addMethod(CtNewMethod.make(
      "public int priority() { return ClassEventListener.PRIORITY_DEFAULT + 100; }"
    , ctclass));
  }
  
  private int getOverrideMethodsArgsLen(CtClass ctclass) {
    try {
      CtMethod ctmethod = ctclass.getDeclaredMethod("overrideMethods");
      return ctmethod.getParameterTypes().length;
    } catch (NotFoundException e) {
      return 0;
    }
  }
  
  /**
   * __toBytecode serializes the ClassFile through a DataOutputStream. The finally block closes the
   * stream even if write throws, and that exception propagates to the caller.
   */
  private void addToBytecode(final CtClass ctclass, String classFile) throws CannotCompileException {
    ctclass.addMethod(CtNewMethod.make(
      "private static byte[] " + methodToBytecode + "(Object obj)" + 
      "{" +
      "  " + classFile + " cf = (" + classFile + ") obj;" +
      "  ByteArrayOutputStream barray = new ByteArrayOutputStream();" + 
      "  DataOutputStream out = new DataOutputStream(barray);" +
      "  try {" +
      "    cf.write(out);" +
      "  } finally {" +
      "    out.close();" +
      "  }" +
      "  return barray.toByteArray();" +
      "}"
    , ctclass));
  }
}
