/*
 * Wraps the visitor of every method of the visited class in a ClassLoaderMethodAdapter, which
 * decides by method name and descriptor what to inject.
 */
package com.talnolio.javarebel;

public class ClassLoaderMethodVisitor
  extends ClassFilterVisitor
  implements ClassVisitorHook
{
  public ClassLoaderMethodVisitor(ClassSink delegateClassWriter)
  {
    super(delegateClassWriter);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions)
  {
    ClassVisitorChain ret = super.visitMethod(access, name, desc, signature, exceptions);
    return new ClassLoaderMethodAdapter(ret, name, desc);
  }
}
