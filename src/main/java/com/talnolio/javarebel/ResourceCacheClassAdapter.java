/*
 * Chooses which methods get resource-cache instrumentation: public methods with a body are wrapped
 * in ResourceCacheMethodAdapter, and all others pass through unchanged.
 */
package com.talnolio.javarebel;

public class ResourceCacheClassAdapter extends ClassFilterVisitor implements ClassVisitorHook
{
  static Class resourceCacheClass;

  public ResourceCacheClassAdapter(ClassSink delegate)
  {
    super(delegate);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassVisitorChain chain = super.visitMethod(access, name, desc, signature, exceptions);
    // 0x400 is ACC_ABSTRACT and 0x100 is ACC_NATIVE; such methods have no code to instrument,
    // while 0x1 is ACC_PUBLIC.
    if (((access & 0x400) != 0) || ((access & 0x100) != 0))
    {
      return chain;
    }
    if ((access & 0x1) != 0) {
      return new ResourceCacheMethodAdapter(chain);
    }
    return chain;
  }

  static Class loadClass(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
