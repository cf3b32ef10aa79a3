package com.talnolio.javarebel;

/**
 * The rewrite of java.util.ListResourceBundle: a constructor attaches the bundle to BundleReloader
 * before it returns, and every other method first checks the bundle's class for a reload.
 */
final class ListResourceBundleProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return new ClassFilterVisitor(sink) {
      public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
        final boolean init = "<init>".equals(name);
        return new DelegatingMethodVisitor(super.visitMethod(access, name, desc, signature, exceptions)) {
          public void instrumentCall() {
            if (!init) callBundleReloader(mv, "checkAndReload");
          }

          public void instrumentReturn(int opcode) {
            if (init && opcode == 177) callBundleReloader(mv, "attach"); // RETURN
          }
        };
      }
    };
  }

  private static void callBundleReloader(ClassVisitorChain mv, String method) {
    mv.visitVarInsn(25, 0); // ALOAD this
    mv.visitMethodInsn(184, "com/talnolio/javarebel/BundleReloader", method, "(Ljava/util/ListResourceBundle;)V"); // INVOKESTATIC
  }
}
