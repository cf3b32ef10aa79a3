package com.talnolio.javarebel;

/**
 * Visitor ensuring that major version of the class is supported by JRebel.
 *
 */
final class MajorVersionVisitor extends ClassVisitorSkeleton {

  @Override
  public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
    // Always throws: a too-new version is rejected, and any other version aborts reading after the
    // header.
    if ((version & 0xFFFF) > BytecodeTransformer.maxMajorVersion)
      throw new UnsupportedClassVersionError("Unsupported major version " + (version & 0xFFFF));
    else
      throw new ClassReadAbortException();
  }
  
}
