package com.talnolio.javarebel;

import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

/**
 * Code generator (ASM's GeneratorAdapter) with DescriptorUtil for types and MethodSignature2 for
 * methods. Visitor calls and generated code both go to the next visitor.
 */
public class BytecodeEmitter extends DelegatingMethodVisitor {
  private final GeneratorAdapter gen;

  public BytecodeEmitter(ClassVisitorChain mv, int access, String name, String desc) {
    super(mv);
    this.gen = new GeneratorAdapter(new AsmBridge.AsmToSinkMethodVisitor(mv), access, name, desc);
  }

  public BytecodeEmitter(int access, MethodSignature2 method, ClassVisitorChain mv) {
    this(mv, access, method.getName(), method.getDescriptor());
  }

  public BytecodeEmitter(int access, MethodSignature2 method, String signature, String[] exceptions, ClassSink cv) {
    this(cv.visitMethod(access, method.getName(), method.getDescriptor(), signature, exceptions),
        access, method.getName(), method.getDescriptor());
  }

  static Type t(DescriptorUtil d) {
    return Type.getType(d.getDescriptor());
  }

  public void startCode() { visitCode(); }
  public void setMaxs(int maxStack, int maxLocals) { visitMaxs(maxStack, maxLocals); }

  // ---- constants ----
  public void push(int v) { gen.push(v); }
  public void push(String v) { gen.push(v); }
  public void pushInt(int v) { gen.push(v); }
  public void pushBoolean(boolean v) { gen.push(v); }
  public void pushLong(long v) { gen.push(v); }
  public void pushFloat(float v) { gen.push(v); }
  public void pushDouble(double v) { gen.push(v); }
  public void pushString(String v) { gen.push(v); }
  /** null pushes ACONST_NULL, otherwise a class constant. */
  public void pushType(DescriptorUtil v) { gen.push(v == null ? (Type) null : t(v)); }

  // ---- locals and arguments ----
  public void loadThis() { gen.loadThis(); }
  public void loadArg(int arg) { gen.loadArg(arg); }
  public void loadArgs() { gen.loadArgs(); }
  public void loadArgs(int arg, int count) { for (int i = 0; i < count; i++) { gen.loadArg(arg + i); } }
  public void loadArgArray() { gen.loadArgArray(); }

  // ---- stack ----
  public void pop() { gen.pop(); }
  public void pop2() { gen.pop2(); }
  public void dup() { gen.dup(); }
  public void dupX1() { gen.dupX1(); }
  public void dupX2() { gen.dupX2(); }
  public void dup2X1() { gen.dup2X1(); }
  public void swap() { gen.swap(); }
  public void swap(DescriptorUtil prev, DescriptorUtil type) { gen.swap(t(prev), t(type)); }

  // ---- types, arrays, boxing ----
  public void newInstance(DescriptorUtil type) { gen.newInstance(t(type)); }
  public void newArray(DescriptorUtil type) { gen.newArray(t(type)); }
  public void arrayLoad(DescriptorUtil type) { gen.arrayLoad(t(type)); }
  public void arrayStore(DescriptorUtil type) { gen.arrayStore(t(type)); }
  public void checkCast(DescriptorUtil type) { gen.checkCast(t(type)); }
  public void box(DescriptorUtil type) { gen.box(t(type)); }
  public void unbox(DescriptorUtil type) { gen.unbox(t(type)); }

  // ---- calls ----
  public void invokeVirtual(DescriptorUtil owner, MethodSignature2 m) { gen.invokeVirtual(t(owner), m.toAsm()); }
  public void invokeStatic(DescriptorUtil owner, MethodSignature2 m) { gen.invokeStatic(t(owner), m.toAsm()); }
  public void invokeConstructor(DescriptorUtil owner, MethodSignature2 m) { gen.invokeConstructor(t(owner), m.toAsm()); }

  // ---- control flow ----
  public void ifNull(Label label) { gen.ifNull(label); }
  public void ifNonNull(Label label) { gen.ifNonNull(label); }
  public void throwException() { gen.throwException(); }
  public void returnValue() { gen.returnValue(); }
  public void endMethod() { gen.endMethod(); }
  /** Same as returnValue (StaticInitInjector's name). */
  public void emitReturn() { gen.returnValue(); }
  /** RETURN, whatever the method's return type (ProxyClassWriter constructors). */
  public void returnVoid() { visitInsn(177); }

  /** Dispatch on the int on the stack; the commit passes ascending keys (LOOKUPSWITCH). */
  public void tableSwitch(Label dflt, int[] keys, Label[] labels) {
    int[] k = keys.clone();
    Label[] l = labels.clone();
    for (int i = 1; i < k.length; i++) {                 // keep pairs sorted by key
      for (int j = i; j > 0 && k[j - 1] > k[j]; j--) {
        int tk = k[j]; k[j] = k[j - 1]; k[j - 1] = tk;
        Label tl = l[j]; l[j] = l[j - 1]; l[j - 1] = tl;
      }
    }
    visitLookupSwitchInsn(dflt, k, l);
  }
}
