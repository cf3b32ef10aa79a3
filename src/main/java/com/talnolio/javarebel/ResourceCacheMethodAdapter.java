/*
 * Brackets a method body with enterResourceCache and exitResourceCache so that every exit leaves
 * the cache. The entry call precedes startLabel, an exit call is inserted before each return
 * instruction, and a catch-all handler appended after the body calls it before rethrowing.
 */
package com.talnolio.javarebel;

class ResourceCacheMethodAdapter extends DelegatingMethodVisitor implements ClassVisitorHook
{
  private Label startLabel = new Label();

  private Label endLabel = new Label();

  public ResourceCacheMethodAdapter(ClassVisitorChain delegate) {
    super(delegate);
  }

  public void visitCode() {
    super.visitCode();

    // The entry call sits before startLabel, outside the protected range, so a throw from it does
    // not trigger the handler's exit call.
    mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceCacheClassAdapter.resourceCacheClass == null ? (ResourceCacheClassAdapter.resourceCacheClass = ResourceCacheClassAdapter.loadClass("com.talnolio.javarebel.RebelState")) : ResourceCacheClassAdapter.resourceCacheClass), "enterResourceCache", "()V");

    mv.visitLabel(startLabel);
  }

  public void visitInsn(int opcode)
  {
    // return instructions (ireturn .. return)
    if ((opcode >= 172) && (opcode <= 177))
    {
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceCacheClassAdapter.resourceCacheClass == null ? (ResourceCacheClassAdapter.resourceCacheClass = ResourceCacheClassAdapter.loadClass("com.talnolio.javarebel.RebelState")) : ResourceCacheClassAdapter.resourceCacheClass), "exitResourceCache", "()V");
    }

    super.visitInsn(opcode);
  }

  public void visitMaxs(int maxStack, int maxLocals) {
    // visitMaxs arrives after all instructions, so the handler lands after the original last
    // instruction, and startLabel..endLabel covers the whole original body.
    mv.visitLabel(endLabel);

    mv.visitMethodInsn(184, DescriptorUtil.getInternalName(ResourceCacheClassAdapter.resourceCacheClass == null ? (ResourceCacheClassAdapter.resourceCacheClass = ResourceCacheClassAdapter.loadClass("com.talnolio.javarebel.RebelState")) : ResourceCacheClassAdapter.resourceCacheClass), "exitResourceCache", "()V");
    mv.visitInsn(191);

    mv.visitTryCatchBlock(startLabel, endLabel, endLabel, null);

    super.visitMaxs(maxStack, maxLocals);
  }
}
