/*
 * Wraps two methods of the visited class, each matched by exact name and descriptor.
 * loadBundle(ClassLoader, String, Locale) returning Object gets LoadBundleMethodAdapter.
 * handleGetBundle(String, String, boolean, ClassLoader) returning ResourceBundle gets
 * HandleGetBundleMethodAdapter. Every other method keeps the downstream visitor unchanged.
 */
package com.talnolio.javarebel;

public class ResourceBundleLoaderVisitor extends ClassFilterVisitor implements ClassVisitorHook {

  public ResourceBundleLoaderVisitor(ClassSink cw) {
    super(cw);
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, final String owner, String[] exceptions) {
    // The downstream visitor is created for every method first, so the wrapped ones still pass
    // their output to it.
    ClassVisitorChain result = super.visitMethod(access, name, desc, owner, exceptions);
    if (name.equals("loadBundle") && "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/Object;".equals(desc))
      return new LoadBundleMethodAdapter(result);
    if (name.equals("handleGetBundle") && "(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/util/ResourceBundle;".equals(desc))
      return new HandleGetBundleMethodAdapter(result);
    return result;
  }

  static Class helperClass;
}
