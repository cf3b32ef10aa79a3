package com.talnolio.javarebel;

/**
 * Rewrites the call and field sites of every method so they reach the current versions of the
 * reloadable classes (VersioningMethodVisitor).
 */
public class RelinkAdapter extends ClassFilterVisitor {
  private final String className;
  private final VersionContext context;

  public RelinkAdapter(ClassSink cv, String className, VersionContext context) {
    super(cv);
    this.className = className;
    this.context = context;
  }

  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassVisitorChain mv = super.visitMethod(access, name, desc, signature, exceptions);
    if (mv == null)
      return null;
    return new VersioningMethodVisitor(mv, className, context, access, name, desc);
  }
}
