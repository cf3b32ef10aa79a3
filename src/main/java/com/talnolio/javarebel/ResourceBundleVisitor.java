/*
 * Routes each method of the visited class to an adapter. Ordinary methods get BundleMethodAdapter
 * with the shared class model, constructors get ConstructorReturnAdapter, and the static
 * initializer passes through unchanged.
 */
package com.talnolio.javarebel;

public class ResourceBundleVisitor extends ClassFilterVisitor implements ClassVisitorHook {

  public ResourceBundleVisitor(ClassSink cw, ProcessorCache classModel) {
    super(cw);
    this.classModel = classModel;
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, final String owner, String[] exceptions) {
    ClassVisitorChain result = super.visitMethod(access, name, desc, owner, exceptions);
    // Only the special methods <init> and <clinit> start with <, so this test sends every other
    // method to the reload check.
    if (!name.startsWith("<"))
      return new BundleMethodAdapter(result, classModel);
    if ("<init>".equals(name))
      return new ConstructorReturnAdapter(result);
    return result;
  }

  private final ProcessorCache classModel;

  static Class bundleHelperClass;
}
