/*
 * Uses Javassist to append code to two stack trace getters of the processed class, handling each
 * on its own so that either may be absent. The appended code makes each getter return its result
 * passed through StackTraceFilter.filterStackTrace.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Makes the stack trace getters <code>getInternalStackTrace()</code> and
 * <code>getOurStackTrace()</code>, where present, return their result passed
 * through <code>filterStackTrace()</code>.
 */
public class StackTraceFilterProcessor
  extends JavassistClassBytecodeProcessor
{
  static Class stackTraceFilterClass;

  public void process(ClassPool cp, ClassLoader cl, CtClass clazz)
    throws Exception
  {
    addStackTraceFilter(cp, clazz);
    addOurStackTraceFilter(cp, clazz);
  }

  /**
   * A class without getInternalStackTrace raises NotFoundException, which is ignored so that
   * getOurStackTrace is still processed.
   */
  private void addStackTraceFilter(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    try {
      CtMethod getInternalStackTraceMethod = clazz.getDeclaredMethod("getInternalStackTrace");
      // insertAfter runs the code after a normal return of the body with $_ holding the result, so
      // the new return makes the filtered value the one returned; the class name comes from the
      // resolved Class, so a missing StackTraceFilter fails here with NoClassDefFoundError.
      getInternalStackTraceMethod.insertAfter("return " + (stackTraceFilterClass == null ? (stackTraceFilterClass = loadClass("com.talnolio.javarebel.StackTraceFilter")) : stackTraceFilterClass).getName() + ".filterStackTrace($_);      ");
    }
    catch (NotFoundException nfe)
    {
    }
  }

  private void addOurStackTraceFilter(ClassPool cp, CtClass clazz) throws NotFoundException, CannotCompileException
  {
    try {
      CtMethod method = clazz.getDeclaredMethod("getOurStackTrace");
      method.insertAfter("return " + (stackTraceFilterClass == null ? (stackTraceFilterClass = loadClass("com.talnolio.javarebel.StackTraceFilter")) : stackTraceFilterClass).getName() + ".filterStackTrace($_);      ");
    }
    catch (NotFoundException nfe)
    {
    }
  }

  static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
