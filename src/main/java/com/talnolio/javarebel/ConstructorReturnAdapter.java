/*
 * Makes each constructor it wraps call the helper's attach with the new instance just before every
 * plain return. A bundle is therefore handed to the helper only after its construction finishes
 * normally.
 */
package com.talnolio.javarebel;

class ConstructorReturnAdapter extends DelegatingMethodVisitor implements ClassVisitorHook {

  public ConstructorReturnAdapter(ClassVisitorChain mw) {
    super(mw);
  }

  public void visitInsn(int inst) {
    try {
      // Only RETURN (177) is matched, the one return form a constructor can use. A constructor
      // that ends by throwing never reaches attach.
      if (inst == 177) { // RETURN
        mv.visitVarInsn(25, 0); // ALOAD this
        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleVisitor.bundleHelperClass == null ?
            ResourceBundleVisitor.bundleHelperClass = Class.forName("com.talnolio.javarebel.BundleReloader") :
            ResourceBundleVisitor.bundleHelperClass), "attach", "(Ljava/util/PropertyResourceBundle;)V");
      }
      super.visitInsn(inst);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
