package com.talnolio.javarebel;

/**
 * Class-file reader feeding a ClassSink. Flags are ASM's: 1 skip code, 2 skip debug, 4 skip frames,
 * 8 expand frames. The labels it creates are project Labels.
 */
public class ClassByteReader extends org.objectweb.asm.ClassReader {
  public ClassByteReader(byte[] classFile) {
    super(classFile);
  }

  public void accept(ClassSink sink, int flags) {
    InsnHints.reset();
    super.accept(new AsmBridge.AsmToSinkClassVisitor(sink), flags);
  }

  @Override
  protected org.objectweb.asm.Label readLabel(int bytecodeOffset, org.objectweb.asm.Label[] labels) {
    if (labels[bytecodeOffset] == null) {
      labels[bytecodeOffset] = new Label();
    }
    return labels[bytecodeOffset];
  }
}
