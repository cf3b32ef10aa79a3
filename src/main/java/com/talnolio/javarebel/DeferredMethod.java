package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;

/** A method recorded as it is visited, to be replayed later (ASM's MethodNode underneath). */
public class DeferredMethod extends DelegatingMethodVisitor {
  public final int access;
  public final String name;
  public final String desc;
  public final String descriptor;
  public final String signature;
  public final List exceptions;
  public List preCallbacks = new ArrayList();
  public List postCallbacks;
  /** Replays the recorded body into the visitor it is given. */
  public final Callback bodyCallback = this::accept;

  private final MethodNode node;

  public DeferredMethod(int access, String name, String desc, String signature, String[] exceptions) {
    this(new MethodNode(Opcodes.ASM9, access, name, desc, signature, exceptions));
  }

  private DeferredMethod(MethodNode node) {
    super(new AsmBridge.SinkToAsmMethodVisitor(node));
    this.node = node;
    this.access = node.access;
    this.name = node.name;
    this.desc = node.desc;
    this.descriptor = node.desc;
    this.signature = node.signature;
    this.exceptions = node.exceptions;
  }

  /** Replays annotations, code, maxs and visitEnd into the given visitor. */
  public void accept(ClassVisitorChain target) {
    node.accept(new AsmBridge.AsmToSinkMethodVisitor(target));
  }

  /** Declares the method in the sink and replays it there. */
  public void flushTo(ClassSink sink) {
    ClassVisitorChain m = sink.visitMethod(access, name, desc, signature, (String[]) exceptions.toArray(new String[0]));
    if (m != null) {
      accept(m);
    }
  }
}
