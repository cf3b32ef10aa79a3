/*
 * Injects a reload check at the start of each method it wraps. The check calls the bundle helper's
 * needsUpdate with this. When that returns true, the helper reloads the data and the result is
 * stored straight into the bundle's own data field.
 */
package com.talnolio.javarebel;

class BundleMethodAdapter extends DelegatingMethodVisitor implements ClassVisitorHook {

  public BundleMethodAdapter(ClassVisitorChain mw, ProcessorCache classModel) {
    super(mw);
    this.classModel = classModel;
  }

  public void visitCode() {
    try {
      super.visitCode();
      // Pushes this as the only argument of the static needsUpdate call. The helper class is
      // loaded by name on first use and cached in ResourceBundleVisitor.bundleHelperClass.
      mv.visitVarInsn(25, 0); // ALOAD this
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleVisitor.bundleHelperClass == null ?
          ResourceBundleVisitor.bundleHelperClass = Class.forName("com.talnolio.javarebel.BundleReloader") :
          ResourceBundleVisitor.bundleHelperClass), "needsUpdate", "(Ljava/util/PropertyResourceBundle;)Z");
      Label L1 = new Label();
      // IFEQ jumps to L1 when needsUpdate returned false (0), so the reload block is skipped and
      // the original body runs unchanged.
      mv.visitJumpInsn(153, L1); // IFEQ
      Label L2 = new Label();
      mv.visitLabel(L2);
      // Two copies of this are pushed: the top one is the argument to the load call, and the one
      // under it stays on the stack as the PUTFIELD target.
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 0);
      // If the class model reports a resources field of type Properties, loadProperties fills it.
      // Otherwise loadMap fills the lookup Map field. L1 is placed after the PUTFIELD in both
      // branches, so the skip and fall-through paths meet there.
      if (classModel.getField("resources", "Ljava/util/Properties;") != null) {
        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleVisitor.bundleHelperClass == null ?
            ResourceBundleVisitor.bundleHelperClass = Class.forName("com.talnolio.javarebel.BundleReloader") :
            ResourceBundleVisitor.bundleHelperClass), "loadProperties", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Properties;");
        mv.visitFieldInsn(181, "java/util/PropertyResourceBundle", "resources", "Ljava/util/Properties;"); // PUTFIELD
        mv.visitLabel(L1);
      } else {
        mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceBundleVisitor.bundleHelperClass == null ?
            ResourceBundleVisitor.bundleHelperClass = Class.forName("com.talnolio.javarebel.BundleReloader") :
            ResourceBundleVisitor.bundleHelperClass), "loadMap", "(Ljava/util/PropertyResourceBundle;)Ljava/util/Map;");
        mv.visitFieldInsn(181, "java/util/PropertyResourceBundle", "lookup", "Ljava/util/Map;"); // PUTFIELD
        mv.visitLabel(L1);
      }
    } catch (ClassNotFoundException e) {
      // A missing helper class becomes an unchecked error, since visitCode declares no checked
      // exceptions.
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final ProcessorCache classModel;
}
