/*
 * Inserts tracing at the start of a declared log method whose second and third parameters are
 * String and Throwable. The message in the second argument is traced with a "<WebLogic-DEBUG> "
 * prefix, and a non-null throwable is passed to errorTrace. Any other shape, or no log method,
 * leaves the class unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class DebugLoggerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Both fields cache classes loaded on first use by classForName; only their names are compared
   * with the parameter types.
   */
  static Class stringClass;
  static Class throwableClass;

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod log = cc.getDeclaredMethod("log");
      // At least three parameters are required because indices 1 and 2 are read; the first
      // parameter's type is never checked.
      if (log.getParameterTypes().length < 3) return;
      if (
        !log.getParameterTypes()[1]
                       .getName()
                       .equals(((stringClass != null) ? stringClass : 
                                     (stringClass = classForName("java.lang.String")))
                       .getName())
      )
          return;
      if (
        !log.getParameterTypes()[2]
                       .getName()
                       .equals( ((throwableClass != null) ? throwableClass : 
                                    (throwableClass = classForName("java.lang.Throwable")) )
                       .getName()))
          return;

      // The original body still runs after this inserted block.
      log.insertBefore(
          "{"+
          "  LoggerFactory.getInstance().trace(\"<WebLogic-DEBUG> \" + $2);" +
          "  if ($3 != null) LoggerFactory.getInstance().errorTrace($3);" +
          "}"
        );
    }
    catch (NotFoundException e) {
      // Skip as maybe it does not exists
    }
  }

  /**
   * A missing class becomes an unchecked NoClassDefFoundError that carries the lookup failure as
   * its cause.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException localClassNotFoundException) {
      throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(localClassNotFoundException));
    }
  }
}
