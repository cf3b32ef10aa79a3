/*
 * Edits calls inside the method being instrumented. Calls to ProxyGenerator.generateProxyClass run
 * outside the RebelState monitor: the current level is read, released with exit, and restored with
 * enter in a finally block. Calls to defineClass0 with either of two signatures first ask the
 * helper's getProxyClass, passing the interfaces local. They fall back to the original call when
 * the helper returns null.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ProxyClassEditor extends ExprEditor {

  ProxyClassEditor(ProxyClassProcessor processor) {
    this.owner = processor;
  }

  public void edit(MethodCall expr)
      throws CannotCompileException {
    try {
      String name = expr.getMethodName();
      // Both the owning class and the method name must match, so a generateProxyClass on any other
      // class is left alone.
      if ("sun.misc.ProxyGenerator".equals(expr.getClassName()) && "generateProxyClass".equals(name)) {
        StringBuffer replacement = new StringBuffer();
        replacement.append("{");
        // inMonitor holds the level read before exit, so enter(inMonitor) in finally restores that
        // same level even when generation throws.
        replacement.append("  int inMonitor = ").append((ProxyClassProcessor.monitorClass == null ?
            ProxyClassProcessor.monitorClass = Class.forName("com.talnolio.javarebel.RebelState") :
            ProxyClassProcessor.monitorClass).getName()).append(".level();");
        replacement.append("  ").append((ProxyClassProcessor.monitorClass == null ?
            ProxyClassProcessor.monitorClass = Class.forName("com.talnolio.javarebel.RebelState") :
            ProxyClassProcessor.monitorClass).getName()).append(".exit(inMonitor);");
        replacement.append("  try {");
        replacement.append("    $_ = $proceed($$);");
        replacement.append("  }");
        replacement.append("  finally {");
        replacement.append("    ").append((ProxyClassProcessor.monitorClass == null ?
            ProxyClassProcessor.monitorClass = Class.forName("com.talnolio.javarebel.RebelState") :
            ProxyClassProcessor.monitorClass).getName()).append(".enter(inMonitor);");
        replacement.append("  }");
        replacement.append("}");
        expr.replace(replacement.toString());
      } else if ("defineClass0".equals(name) &&
                 ("(Ljava/lang/ClassLoader;Ljava/lang/String;[BII)Ljava/lang/Class;".equals(expr.getSignature()) ||
                  "(Ljava/lang/ClassLoader;Ljava/lang/String;[BIILjava/lang/Object;[Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Class;".equals(expr.getSignature()))) {
        StringBuffer replacement = new StringBuffer();
        replacement.append("{");
        // $1, $2 and $3 are the first three arguments of defineClass0, passed on together with
        // interfaces, which must already exist as a local of the method.
        replacement.append("  Class result = ").append((ProxyClassProcessor.proxyHelperClass == null ?
            ProxyClassProcessor.proxyHelperClass = Class.forName("com.talnolio.javarebel.pl") :
            ProxyClassProcessor.proxyHelperClass).getName()).append(".getProxyClass($1, $2, $3, interfaces);");
        // A null result means the helper supplied no class, so the original defineClass0 runs with
        // all its arguments.
        replacement.append("  if (result == null)");
        replacement.append("    result = $proceed($$);");
        replacement.append("  $_ = result;");
        replacement.append("}");
        expr.replace(replacement.toString());
      }
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final ProxyClassProcessor owner;
}
