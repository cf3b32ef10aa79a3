package com.talnolio.javarebel;

import org.objectweb.asm.util.CheckClassAdapter;

/** Checks the events it gets (ASM's CheckClassAdapter) and passes them to the next sink. */
public class CheckingClassSink extends AsmBridge.SinkToAsmClassVisitor {
  public CheckingClassSink(ClassSink next) {
    super(new CheckClassAdapter(new AsmBridge.AsmToSinkClassVisitor(next), false));
  }
}
