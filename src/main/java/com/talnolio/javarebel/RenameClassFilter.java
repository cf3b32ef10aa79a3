package com.talnolio.javarebel;

import org.objectweb.asm.commons.ClassRemapper;

/** Renames classes (ASM's ClassRemapper) in front of the next sink. */
public class RenameClassFilter extends AsmBridge.SinkToAsmClassVisitor {
  public RenameClassFilter(ClassSink next, RemapperBase remapper) {
    super(new ClassRemapper(new AsmBridge.AsmToSinkClassVisitor(next), remapper));
  }
}
