/*
 * Inserts a call at the start of a declared log method that forwards its first argument, prefixed
 * with "<WebLogic> ", to the javarebel logger. This happens only when that first parameter's type
 * is named java.util.logging.LogRecord. Without such a method, or with other parameters, the class
 * stays unchanged.
 */
package org.zeroturnaround.javarebel.integration.weblogic;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BaseLoggerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Caches the LogRecord class on first use through classForName; only its name is compared.
   */
  static Class logRecordClass;

  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws Exception {
    pool.importPackage("org.zeroturnaround.javarebel");

    try {
      CtMethod log = cc.getDeclaredMethod("log");
      // A parameterless log is skipped before index 0 is read.
      if (log.getParameterTypes().length < 1) return;
      if (
        !log.getParameterTypes()[0]
                       .getName()
                       .equals( ((logRecordClass != null) ? logRecordClass : 
                                    (logRecordClass = classForName("java.util.logging.LogRecord")) )
                       .getName()))
          return;

      log.insertBefore("LoggerFactory.getInstance().log(\"<WebLogic> \" + $1);");
    }
    catch (NotFoundException e) {
      // Skip as maybe it does not exists
    }
  }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    }
    catch (ClassNotFoundException localClassNotFoundException) {
      // A missing class becomes an unchecked NoClassDefFoundError that keeps the lookup failure as
      // its cause.
      throw ((NoClassDefFoundError)new NoClassDefFoundError().initCause(localClassNotFoundException));
    }
  }

}
