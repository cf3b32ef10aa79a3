package com.talnolio.javarebel;

import java.util.IdentityHashMap;
import java.util.Map;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Handle;
import org.objectweb.asm.ModuleVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.RecordComponentVisitor;
import org.objectweb.asm.TypePath;

/**
 * The two directions between ASM visitors and the project's visitor interfaces.
 * AsmTo*: an ASM visitor that feeds a project visitor (ClassByteReader, and after an ASM stage).
 * SinkTo*: a project visitor that feeds an ASM visitor (BytecodeClassWriter, CheckingClassSink,
 * RenameClassFilter, DeferredMethod).
 */
public final class AsmBridge {
  static final int API = Opcodes.ASM9;

  private AsmBridge() {
  }

  static ClassAttribute wrap(Attribute a) {
    return a == null ? null : new ClassAttribute(a);
  }

  // =============================== ASM -> project ===============================

  public static final class AsmToSinkClassVisitor extends ClassVisitor {
    private final ClassSink out;

    public AsmToSinkClassVisitor(ClassSink out) {
      super(API);
      this.out = out;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      out.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitSource(String source, String debug) {
      out.visitSource(source, debug);
    }

    @Override
    public ModuleVisitor visitModule(String name, int access, String version) {
      return out.visitModule(name, access, version);
    }

    @Override
    public void visitNestHost(String nestHost) {
      out.visitNestHost(nestHost);
    }

    @Override
    public void visitOuterClass(String owner, String name, String desc) {
      out.visitOuterClass(owner, name, desc);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return annotation(out.visitAnnotation(desc, visible));
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return annotation(out.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    @Override
    public void visitAttribute(Attribute attribute) {
      out.visitAttribute(wrap(attribute));
    }

    @Override
    public void visitNestMember(String nestMember) {
      out.visitNestMember(nestMember);
    }

    @Override
    public void visitPermittedSubclass(String permittedSubclass) {
      out.visitPermittedSubclass(permittedSubclass);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      out.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public RecordComponentVisitor visitRecordComponent(String name, String desc, String signature) {
      return out.visitRecordComponent(name, desc, signature);
    }

    @Override
    public org.objectweb.asm.FieldVisitor visitField(int access, String name, String desc, String signature, Object value) {
      FieldSink f = out.visitField(access, name, desc, signature, value);
      return f == null ? null : new AsmToSinkFieldVisitor(f);
    }

    @Override
    public org.objectweb.asm.MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      ClassVisitorChain m = out.visitMethod(access, name, desc, signature, exceptions);
      return m == null ? null : new AsmToSinkMethodVisitor(m);
    }

    @Override
    public void visitEnd() {
      out.visitEnd();
    }
  }

  static AnnotationVisitor annotation(AnnotationSink a) {
    return a == null ? null : new AsmToSinkAnnotationVisitor(a);
  }

  public static final class AsmToSinkFieldVisitor extends org.objectweb.asm.FieldVisitor {
    private final FieldSink out;

    AsmToSinkFieldVisitor(FieldSink out) {
      super(API);
      this.out = out;
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return annotation(out.visitAnnotation(desc, visible));
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return annotation(out.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    @Override
    public void visitAttribute(Attribute attribute) {
      out.visitAttribute(wrap(attribute));
    }

    @Override
    public void visitEnd() {
      out.visitEnd();
    }
  }

  public static final class AsmToSinkAnnotationVisitor extends AnnotationVisitor {
    private final AnnotationSink out;

    AsmToSinkAnnotationVisitor(AnnotationSink out) {
      super(API);
      this.out = out;
    }

    @Override
    public void visit(String name, Object value) {
      out.putValue(name, value);
    }

    @Override
    public void visitEnum(String name, String desc, String value) {
      out.putEnum(name, desc, value);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String name, String desc) {
      return annotation(out.nestedAnnotation(name, desc));
    }

    @Override
    public AnnotationVisitor visitArray(String name) {
      return annotation(out.arrayValue(name));
    }

    @Override
    public void visitEnd() {
      out.visitEnd();
    }
  }

  /** Feeds a project method sink; ASM labels that are not project labels are mapped 1:1. */
  public static final class AsmToSinkMethodVisitor extends org.objectweb.asm.MethodVisitor {
    private final ClassVisitorChain out;
    private final Map<org.objectweb.asm.Label, Label> labels = new IdentityHashMap<>();

    public AsmToSinkMethodVisitor(ClassVisitorChain out) {
      super(API);
      this.out = out;
    }

    Label label(org.objectweb.asm.Label l) {
      if (l == null || l instanceof Label) {
        return (Label) l;
      }
      return labels.computeIfAbsent(l, k -> new Label());
    }

    Label[] labels(org.objectweb.asm.Label[] ls) {
      if (ls == null) {
        return null;
      }
      Label[] r = new Label[ls.length];
      for (int i = 0; i < ls.length; i++) {
        r[i] = label(ls[i]);
      }
      return r;
    }

    Object[] frame(int n, Object[] items) {
      if (items == null) {
        return null;
      }
      Object[] r = items.clone();
      for (int i = 0; i < r.length; i++) {
        if (r[i] instanceof org.objectweb.asm.Label) {
          r[i] = label((org.objectweb.asm.Label) r[i]);
        }
      }
      return r;
    }

    @Override
    public void visitParameter(String name, int access) {
      out.visitParameter(name, access);
    }

    @Override
    public AnnotationVisitor visitAnnotationDefault() {
      return annotation(out.visitAnnotationDefault());
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
      return annotation(out.visitAnnotation(desc, visible));
    }

    @Override
    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return annotation(out.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    @Override
    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
      out.visitAnnotableParameterCount(parameterCount, visible);
    }

    @Override
    public AnnotationVisitor visitParameterAnnotation(int parameter, String desc, boolean visible) {
      return annotation(out.visitParameterAnnotation(parameter, desc, visible));
    }

    @Override
    public void visitAttribute(Attribute attribute) {
      out.visitAttribute(wrap(attribute));
    }

    @Override
    public void visitCode() {
      out.visitCode();
    }

    @Override
    public void visitFrame(int type, int numLocal, Object[] local, int numStack, Object[] stack) {
      out.visitFrame(type, numLocal, frame(numLocal, local), numStack, frame(numStack, stack));
    }

    @Override
    public void visitInsn(int opcode) {
      out.visitInsn(opcode);
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
      out.visitIntInsn(opcode, operand);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
      out.visitVarInsn(opcode, var);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
      out.visitTypeInsn(opcode, type);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
      out.visitFieldInsn(opcode, owner, name, desc);
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      out.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    @Override
    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
      out.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    @Override
    public void visitJumpInsn(int opcode, org.objectweb.asm.Label label) {
      out.visitJumpInsn(opcode, label(label));
    }

    @Override
    public void visitLabel(org.objectweb.asm.Label label) {
      out.visitLabel(label(label));
    }

    @Override
    public void visitLdcInsn(Object value) {
      out.visitLdcInsn(value);
    }

    @Override
    public void visitIincInsn(int var, int increment) {
      out.visitIincInsn(var, increment);
    }

    @Override
    public void visitTableSwitchInsn(int min, int max, org.objectweb.asm.Label dflt, org.objectweb.asm.Label... ls) {
      out.visitTableSwitchInsn(min, max, label(dflt), labels(ls));
    }

    @Override
    public void visitLookupSwitchInsn(org.objectweb.asm.Label dflt, int[] keys, org.objectweb.asm.Label[] ls) {
      out.visitLookupSwitchInsn(label(dflt), keys, labels(ls));
    }

    @Override
    public void visitMultiANewArrayInsn(String desc, int dims) {
      out.visitMultiANewArrayInsn(desc, dims);
    }

    @Override
    public AnnotationVisitor visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return annotation(out.visitInsnAnnotation(typeRef, typePath, desc, visible));
    }

    @Override
    public void visitTryCatchBlock(org.objectweb.asm.Label start, org.objectweb.asm.Label end, org.objectweb.asm.Label handler, String type) {
      out.visitTryCatchBlock(label(start), label(end), label(handler), type);
    }

    @Override
    public AnnotationVisitor visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return annotation(out.visitTryCatchAnnotation(typeRef, typePath, desc, visible));
    }

    @Override
    public void visitLocalVariable(String name, String desc, String signature, org.objectweb.asm.Label start,
        org.objectweb.asm.Label end, int index) {
      out.visitLocalVariable(name, desc, signature, label(start), label(end), index);
    }

    @Override
    public AnnotationVisitor visitLocalVariableAnnotation(int typeRef, TypePath typePath, org.objectweb.asm.Label[] start,
        org.objectweb.asm.Label[] end, int[] index, String desc, boolean visible) {
      return annotation(out.visitLocalVariableAnnotation(typeRef, typePath, labels(start), labels(end), index, desc, visible));
    }

    @Override
    public void visitLineNumber(int line, org.objectweb.asm.Label start) {
      out.visitLineNumber(line, label(start));
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
      out.visitMaxs(maxStack, maxLocals);
    }

    @Override
    public void visitEnd() {
      out.visitEnd();
    }
  }

  // =============================== project -> ASM ===============================

  /** A project class sink that writes into an ASM ClassVisitor (set directly or lazily). */
  public static class SinkToAsmClassVisitor implements ClassSink {
    protected ClassVisitor out;

    public SinkToAsmClassVisitor(ClassVisitor out) {
      this.out = out;
    }

    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
      out.visit(version, access, name, signature, superName, interfaces);
    }

    public void visitSource(String source, String debug) {
      out.visitSource(source, debug);
    }

    public void visitOuterClass(String owner, String name, String desc) {
      out.visitOuterClass(owner, name, desc);
    }

    public AnnotationSink visitAnnotation(String desc, boolean visible) {
      return sink(out.visitAnnotation(desc, visible));
    }

    public AnnotationSink visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return sink(out.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    public void visitAttribute(ClassAttribute attribute) {
      out.visitAttribute(attribute.asm);
    }

    public void visitInnerClass(String name, String outerName, String innerName, int access) {
      out.visitInnerClass(name, outerName, innerName, access);
    }

    public FieldSink visitField(int access, String name, String desc, String signature, Object value) {
      org.objectweb.asm.FieldVisitor f = out.visitField(access, name, desc, signature, value);
      return f == null ? null : new SinkToAsmFieldVisitor(f);
    }

    public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
      org.objectweb.asm.MethodVisitor m = out.visitMethod(access, name, desc, signature, exceptions);
      return m == null ? null : new SinkToAsmMethodVisitor(m);
    }

    public void visitEnd() {
      out.visitEnd();
    }

    public ModuleVisitor visitModule(String name, int access, String version) {
      return out.visitModule(name, access, version);
    }

    public void visitNestHost(String nestHost) {
      out.visitNestHost(nestHost);
    }

    public void visitNestMember(String nestMember) {
      out.visitNestMember(nestMember);
    }

    public void visitPermittedSubclass(String permittedSubclass) {
      out.visitPermittedSubclass(permittedSubclass);
    }

    public RecordComponentVisitor visitRecordComponent(String name, String desc, String signature) {
      return out.visitRecordComponent(name, desc, signature);
    }
  }

  static AnnotationSink sink(AnnotationVisitor a) {
    return a == null ? null : new SinkToAsmAnnotationVisitor(a);
  }

  public static final class SinkToAsmAnnotationVisitor implements AnnotationSink {
    private final AnnotationVisitor out;

    SinkToAsmAnnotationVisitor(AnnotationVisitor out) {
      this.out = out;
    }

    public void putValue(String name, Object value) {
      out.visit(name, value);
    }

    public void putEnum(String name, String desc, String value) {
      out.visitEnum(name, desc, value);
    }

    public AnnotationSink nestedAnnotation(String name, String desc) {
      return sink(out.visitAnnotation(name, desc));
    }

    public AnnotationSink arrayValue(String name) {
      return sink(out.visitArray(name));
    }

    public void visitEnd() {
      out.visitEnd();
    }
  }

  public static final class SinkToAsmFieldVisitor implements FieldSink {
    private final org.objectweb.asm.FieldVisitor out;

    SinkToAsmFieldVisitor(org.objectweb.asm.FieldVisitor out) {
      this.out = out;
    }

    public AnnotationSink visitAnnotation(String desc, boolean visible) {
      return sink(out.visitAnnotation(desc, visible));
    }

    public AnnotationSink visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return sink(out.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    public void visitAttribute(ClassAttribute attribute) {
      out.visitAttribute(attribute.asm);
    }

    public void visitEnd() {
      out.visitEnd();
    }
  }

  /** Project method sink writing into an ASM MethodVisitor; project labels are ASM labels. */
  public static final class SinkToAsmMethodVisitor implements ClassVisitorChain {
    private final org.objectweb.asm.MethodVisitor out;

    public SinkToAsmMethodVisitor(org.objectweb.asm.MethodVisitor out) {
      this.out = out;
    }

    public AnnotationSink visitAnnotationDefault() {
      return sink(out.visitAnnotationDefault());
    }

    public AnnotationSink visitAnnotation(String desc, boolean visible) {
      return sink(out.visitAnnotation(desc, visible));
    }

    public AnnotationSink visitParameterAnnotation(int parameter, String desc, boolean visible) {
      return sink(out.visitParameterAnnotation(parameter, desc, visible));
    }

    public void visitAttribute(ClassAttribute attribute) {
      out.visitAttribute(attribute.asm);
    }

    public void visitCode() {
      out.visitCode();
    }

    public void visitFrame(int type, int nLocal, Object[] local, int nStack, Object[] stack) {
      out.visitFrame(type, nLocal, local, nStack, stack);
    }

    public void visitInsn(int opcode) {
      out.visitInsn(opcode);
    }

    public void visitIntInsn(int opcode, int operand) {
      out.visitIntInsn(opcode, operand);
    }

    public void visitVarInsn(int opcode, int var) {
      out.visitVarInsn(opcode, var);
    }

    public void visitTypeInsn(int opcode, String type) {
      out.visitTypeInsn(opcode, type);
    }

    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
      out.visitFieldInsn(opcode, owner, name, desc);
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
      out.visitMethodInsn(opcode, owner, name, desc, InsnHints.itf(opcode, owner));
    }

    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
      InsnHints.noteOwner(owner, itf);
      out.visitMethodInsn(opcode, owner, name, desc, itf);
    }

    public void visitJumpInsn(int opcode, Label label) {
      out.visitJumpInsn(opcode, label);
    }

    public void visitLabel(Label label) {
      out.visitLabel(label);
    }

    public void visitLdcInsn(Object cst) {
      out.visitLdcInsn(cst);
    }

    public void visitIincInsn(int var, int increment) {
      out.visitIincInsn(var, increment);
    }

    public void visitTableSwitchInsn(int min, int max, Label dflt, Label[] labels) {
      out.visitTableSwitchInsn(min, max, dflt, labels);
    }

    public void visitLookupSwitchInsn(Label dflt, int[] keys, Label[] labels) {
      out.visitLookupSwitchInsn(dflt, keys, labels);
    }

    public void visitMultiANewArrayInsn(String desc, int dims) {
      out.visitMultiANewArrayInsn(desc, dims);
    }

    public void visitTryCatchBlock(Label start, Label end, Label handler, String type) {
      out.visitTryCatchBlock(start, end, handler, type);
    }

    public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
      out.visitLocalVariable(name, desc, signature, start, end, index);
    }

    public void visitLineNumber(int line, Label start) {
      out.visitLineNumber(line, start);
    }

    public void visitMaxs(int maxStack, int maxLocals) {
      out.visitMaxs(maxStack, maxLocals);
    }

    public void visitEnd() {
      out.visitEnd();
    }

    public void visitParameter(String name, int access) {
      out.visitParameter(name, access);
    }

    public void visitAnnotableParameterCount(int parameterCount, boolean visible) {
      out.visitAnnotableParameterCount(parameterCount, visible);
    }

    public AnnotationSink visitTypeAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return sink(out.visitTypeAnnotation(typeRef, typePath, desc, visible));
    }

    public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
      out.visitInvokeDynamicInsn(name, desc, bsm, bsmArgs);
    }

    public AnnotationSink visitInsnAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return sink(out.visitInsnAnnotation(typeRef, typePath, desc, visible));
    }

    public AnnotationSink visitTryCatchAnnotation(int typeRef, TypePath typePath, String desc, boolean visible) {
      return sink(out.visitTryCatchAnnotation(typeRef, typePath, desc, visible));
    }

    public AnnotationSink visitLocalVariableAnnotation(int typeRef, TypePath typePath, Label[] start, Label[] end,
        int[] index, String desc, boolean visible) {
      return sink(out.visitLocalVariableAnnotation(typeRef, typePath, start, end, index, desc, visible));
    }
  }
}
