/*
 * Surrounds each invokespecial (183) of the PropertyResourceBundle(InputStream) constructor with a
 * setContext call before it and a clearContext call after it. A catch-all handler makes
 * clearContext also run when the constructor throws. The context arguments come from the enclosing
 * method's parameter slots, chosen by withLocale.
 */
package com.talnolio.javarebel;

class PropertyResourceBundleAdapter extends DelegatingMethodVisitor implements ClassVisitorHook
{
  /**
   * startLabel and endLabel bound the protected range, and endLabel also serves as the handler;
   * handlerLabel marks where the normal path continues, past the handler.
   */
  private Label startLabel = new Label();

  private Label endLabel = new Label();

  private Label handlerLabel = new Label();

  /** newBundle's (baseName, Locale, ..., loader) or newBundle0's (bundleName, format, loader) parameters. */
  private final boolean withLocale;

  public PropertyResourceBundleAdapter(ClassVisitorChain delegate)
  {
    this(delegate, true);
  }

  public PropertyResourceBundleAdapter(ClassVisitorChain delegate, boolean withLocale)
  {
    super(delegate);
    this.withLocale = withLocale;
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc)
  {
    // The new object, its copy and the InputStream are already on the stack; the injected static
    // call pushes and consumes only its own arguments, leaving those for the constructor.
    if ((opcode == 183) && ("java/util/PropertyResourceBundle".equals(owner)) && ("<init>".equals(name)) && ("(Ljava/io/InputStream;)V".equals(desc)))
    {
      mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);
      mv.visitLabel(startLabel);
      if (withLocale) {
      // Slots 4, 1 and 2 are passed as (ClassLoader, String, Locale).
      mv.visitVarInsn(25, 4);
      mv.visitVarInsn(25, 1);
      mv.visitVarInsn(25, 2);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleClassVisitor.contextClass == null ? (ResourceBundleClassVisitor.contextClass = ResourceBundleClassVisitor.loadClass("com.talnolio.javarebel.BundleContext")) : ResourceBundleClassVisitor.contextClass), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)V");
      } else {
        // Slots 3 and 1 are passed as (ClassLoader, String).
        mv.visitVarInsn(25, 3);
        mv.visitVarInsn(25, 1);
        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleClassVisitor.contextClass == null ? (ResourceBundleClassVisitor.contextClass = ResourceBundleClassVisitor.loadClass("com.talnolio.javarebel.BundleContext")) : ResourceBundleClassVisitor.contextClass), "setContext", "(Ljava/lang/ClassLoader;Ljava/lang/String;)V");
      }
      super.visitMethodInsn(opcode, owner, name, desc);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleClassVisitor.contextClass == null ? (ResourceBundleClassVisitor.contextClass = ResourceBundleClassVisitor.loadClass("com.talnolio.javarebel.BundleContext")) : ResourceBundleClassVisitor.contextClass), "clearContext", "()V");
      mv.visitJumpInsn(167, this.handlerLabel);

      // Handler entry, with the throwable on the stack: clear the context, then rethrow it.
      mv.visitLabel(this.endLabel);

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleClassVisitor.contextClass == null ? (ResourceBundleClassVisitor.contextClass = ResourceBundleClassVisitor.loadClass("com.talnolio.javarebel.BundleContext")) : ResourceBundleClassVisitor.contextClass), "clearContext", "()V");
      mv.visitInsn(191);

      mv.visitLabel(this.handlerLabel);
    } else {
      super.visitMethodInsn(opcode, owner, name, desc);
    }
  }
}
