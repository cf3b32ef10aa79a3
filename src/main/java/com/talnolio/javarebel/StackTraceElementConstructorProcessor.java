/*
 * Uses Javassist to give the processed class a (String, String, String, int) constructor when it
 * does not declare one. process looks the constructor up by parameter types and, on
 * NotFoundException, compiles one from source and adds it.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Adds a (String, String, String, int) constructor when the processed class lacks one.
 */
public class StackTraceElementConstructorProcessor
  extends JavassistClassBytecodeProcessor
{
  static Class stringClass;

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass)
    throws Exception
  {
    try
    {
      // classPool.get maps java.lang.String three times and int (from Integer.TYPE) to CtClass
      // objects; a NotFoundException from that lookup or from getDeclaredConstructor leads to
      // adding the constructor.
      ctClass.getDeclaredConstructor(classPool.get(new String[] { (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(), (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(), (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass).getName(), Integer.TYPE.getName() })); } catch (NotFoundException nfe) {
      // The source compiles only if the class has fields named declaringClass, methodName,
      // fileName and lineNumber. It rejects a null declaringClass or methodName with
      // NullPointerException and accepts a null fileName, and a compile failure propagates from
      // process.
      ctClass.addConstructor(CtNewConstructor.make(" public StackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber) {         if (declaringClass == null) {                                                       throw new NullPointerException(\"Declaring class is null\");                }                                                                               if (methodName == null) {                                                           throw new NullPointerException(\"Method name is null\");                    }                                                                               this.declaringClass = declaringClass;                                           this.methodName     = methodName;                                               this.fileName       = fileName;                                                 this.lineNumber     = lineNumber;                                           }", ctClass));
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
