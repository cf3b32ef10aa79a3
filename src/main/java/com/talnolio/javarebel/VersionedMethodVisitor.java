/*
 * Rewrites the call and field instructions of one method of a reloadable class as ASM visits them,
 * so that each one either keeps its original opcode or is sent through a dispatch path. For each
 * instruction it resolves the owner and member through an AccessResolver bound to the loaded
 * class. The original instruction is kept when the member is usable from here, or when resolving
 * it raises MissingDependencyException. Calls to this class's own methods through INVOKESPECIAL
 * become static calls on classInfo.getClassPath(). Most other redirected calls have their
 * arguments packed into an array and go to a selector call emitted by BytecodeTransformer. A field
 * access is redirected when its current declaration is missing or differs from the instruction in
 * being static, and it then goes through a holder of field values keyed by name plus descriptor.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;

import org.objectweb.asm.Handle;

/**
 * Each instance handles the body of one method, given by the constructor's name and desc, inside
 * the class named className.
 */
public class VersionedMethodVisitor extends DelegatingMethodVisitor implements ExcludedNames, ClassVisitorHook {
  private final VersionContext context;

  /**
   * Class info taken from context.getConfig(); private self calls are looked up in its declared
   * class, and rewritten self calls target its class path.
   */
  private final ClassInfo classInfo;
  /**
   * Resolves owners, members and types as seen from targetClass, and judges accessibility relative
   * to it.
   */
  private final AccessResolver resolver;
  private final String className;
  /**
   * Emits the replacement sequences; it is built from the same parent chain and method signature
   * as this visitor.
   */
  private final BytecodeEmitter emitter;
  /**
   * The visited class itself, loaded through the context's class loader.
   */
  private final Class targetClass;
  /**
   * methodName and methodDesc are used only in log messages.
   */
  private final String methodName;
  private final String methodDesc;



  public VersionedMethodVisitor(ClassVisitorChain parentChain, String className, VersionContext context, int access, String name, String desc) {
    super(parentChain);
    this.context = context;
    this.methodName = name;
    this.methodDesc = desc;
    this.emitter = new BytecodeEmitter(parentChain, access, name, desc);
    this.className = className;
    try {
      // ASM internal names use '/', while loadClass needs the binary name, so "a/b/C" becomes
      // "a.b.C"; if the class is not found, construction fails with ClassLoadFailure.
      this.targetClass = this.context.getClassLoader().loadClass(className.replace('/', '.'));
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailure(e);
    }
    this.classInfo = this.context.getConfig();
    // The resolver needs targetClass, so it must be created after the load above.
    this.resolver = new AccessResolver(this.context, targetClass);
  }

  public void visitMethodInsn(int opcode, String owner, String name, String desc) {

    // Timer for this instruction; it may be null, and stopping it in finally covers the early
    // returns and any exception.
    StopWatchFactory w = StopWatchFactory.start2("ProxyVerMethodVisitor");
    try {
      // Owners starting with '[' are array types, such as clone on int[]; the resolver is not
      // consulted and the call is forwarded unchanged.
      if (owner.charAt(0) == '[') { // array
        super.visitMethodInsn(opcode, owner, name, desc);
        return;
      }
      switch (opcode) {
        case 183: // INVOKESPECIAL
          if ("<init>".equals(name)) {
            // Constructor calls keep their original form unless ProductInfo reports
            // isUnverifiableLoaded or canRedefineClass; only then are they checked and possibly
            // redirected.
            if (!ProductInfo.isUnverifiableLoaded() && !ProductInfo.canRedefineClass()) {
              super.visitMethodInsn(opcode, owner, name, desc);
              return;
            } else {
              rewriteConstructorCall(owner, name, desc);
              return;
            }
          } else {
            // Any other INVOKESPECIAL is a private or super call, and rewriteSpecialCall splits
            // the two by owner.
            rewriteSpecialCall(owner, name, desc); // super/private
          }
          break;
        case 184: // INVOKESTATIC
          rewriteInvokeStatic(owner, name, desc);
          break;
        case 185: // INVOKEINTERFACE
          rewriteInvokeInterface(owner, name, desc);
          break;
        // ASM passes only opcodes 182 to 185 here, so this branch is INVOKEVIRTUAL.
        default:
          rewriteInvokeVirtual(owner, name, desc);
      }
    } finally {
      if (w != null) w.stop();
    }
  }

  /**
   * Keeps INVOKEINTERFACE when the resolved method's declaring type is an interface; when the
   * method is not found, or is declared on a class, the arguments are packed and the interface
   * selector for owner is called.
   */
  private void rewriteInvokeInterface(String owner, String name, String desc) {
    try {
      ResolvedClass resolvedClass = resolver.resolveClass(owner);
      ResolvedMember target = resolver.findMethod(resolvedClass, name, desc);
      // target.owner is the declaring type found by the resolver, which can differ from the
      // instruction's owner.
      if (target != null && target.owner.isInterface()) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (interface method found)");
        }
        emitter.visitMethodInsn(185, owner, name, desc);
        return;
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (missing dependency)");
      }
      emitter.visitMethodInsn(185, owner, name, desc);
      return;
    }
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("INVOKEINTERFACE " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (fallback to selector) ");
    }
    // The call's arguments, as described by desc, are first gathered into one array for the
    // selector call emitted next.
    BytecodeTransformer.createArgumentArray(emitter, desc);
    BytecodeTransformer.emitInterfaceSelectorCall(emitter, this.context, owner, name, desc);
  }

  /**
   * Keeps the real <init> call when a constructor with this desc exists and is accessible from
   * targetClass; otherwise construction is redirected through emitConstructorRedirect, with the
   * arguments in an array.
   */
  private void rewriteConstructorCall(String owner, String name, String desc) {
    try {
      ResolvedClass resolvedClass = resolver.resolveClass(owner);
      ResolvedMember target = resolver.findConstructor(resolvedClass, desc);
      if (target != null && resolver.isAccessible(target.modifiers, target.owner, true)) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (accessible)");
        }
        emitter.visitMethodInsn(183, owner, "<init>", desc);
        return;
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.traceCrypt("INVOKECONSTRUCTOR " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (missing dependency)");
      }
      emitter.visitMethodInsn(183, owner, "<init>", desc);
      return;
    }
    BytecodeTransformer.createArgumentArray(emitter, desc);
    BytecodeTransformer.emitConstructorRedirect(emitter, this.context, owner, desc);
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // Only the bootstrap arguments are rewritten, using className and classInfo; the name, desc
    // and bootstrap method pass through unchanged.
    super.visitInvokeDynamicInsn(name, desc, bsm, VersioningMethodVisitor.versionedHandles(className, classInfo, bsmArgs));
  }

  /**
   * An INVOKESPECIAL whose owner is this class's own internal name is a private call; any other
   * owner is treated as a super call.
   */
  private void rewriteSpecialCall(String owner, String name, String desc) {
    if (owner.equals(className)) {
      rewriteSelfPrivateCall(owner, name, desc);
    } else {
      rewriteSuperCall(owner, name, desc);
    }
  }

  private void rewriteSelfPrivateCall(String owner, String name, String desc) {
    // findMethod returns null when the current declared class has no method with this name and
    // desc, which sends the call down the static path below.
    MethodInfo targetMethod = classInfo.getDeclaredClass().findMethod(name, desc);
    // A private instance method still listed in class info keeps its INVOKESPECIAL. Anything else
    // becomes INVOKESTATIC on classInfo.getClassPath(). The receiver already pushed for the original
    // call stays on the stack, so the renamed descriptor has to take it for the stack to balance.
    if (targetMethod != null && Modifier.isPrivate(targetMethod.getAccess()) && !Modifier.isStatic(targetMethod.getAccess())) {
      super.visitMethodInsn(183, owner, name, desc);
      return;
    }
    String renamedDesc = DescriptorRenamer.insertReceiverDescriptor(className, desc);
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + classInfo.getClassPath() + "." + name + renamedDesc + " (direct versioned call)");
    }
    emitter.visitMethodInsn(184, classInfo.getClassPath(), name, renamedDesc);
  }

  /**
   * A super call stays INVOKESPECIAL only when the method resolves and is accessible. A method
   * that resolves but is inaccessible is logged as unhandled. That case and a method that does not
   * resolve both use the named super selector.
   */
  private void rewriteSuperCall(String owner, String name, String desc) {
    try {
      final ResolvedClass owningClass = resolver.resolveClass(owner);
      final ResolvedMember target = resolver.findMethod(owningClass, name, desc);
      if (target != null && resolver.isAccessible(target.modifiers, target.owner, true)) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("INVOKESUPER " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (accessible)");
        }
        super.visitMethodInsn(183, owner, name, desc);
        return;
      }
      if (target != null && RebelLog.isEnabled()) {
        RebelLog.log("WARNING: INVOKESUPER UNHANDLED " + Modifier.toString(target.modifiers) + " " + target.owner.getName() + "." + name + desc + " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.traceCrypt("INVOKESUPER " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + className + "." + name + desc + " (missing dependency)");
      }
      super.visitMethodInsn(183, owner, name, desc);
      return;
    }
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("INVOKESUPER " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + className + "." + NameUtil.makeSuperSelector(className) + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (fallback to selector)");
    }
    BytecodeTransformer.createArgumentArray(emitter, desc);
    // The selector is emitted against className, the calling class, not against owner.
    BytecodeTransformer.emitNamedSelectorCall(emitter, context, className, name, desc);
  }

  /**
   * Unknown targets and non-proxy targets keep INVOKESTATIC; inaccessible non-proxy targets are
   * only warned about. A proxy target is checked against its current declaration and falls back to
   * the static selector if the method is gone, no longer static, or not accessible.
   */
  private void rewriteInvokeStatic(String owner, String name, String desc) {
    try {
      ResolvedClass owningClass = resolver.resolveClass(owner);
      ResolvedMember target = resolver.findStaticMethod(owningClass, name, desc);
      if (target == null) {
        if (RebelLog.isEnabled()) {
          RebelLog.log("WARNING: INVOKESTATIC NOT FOUND from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
        }
        super.visitMethodInsn(184, owner, name, desc);
        return;
      }
      if (!target.proxy) {
        if (RebelLog.isEnabled() && !resolver.isAccessible(target.modifiers, target.owner, true)) {
          RebelLog.log("WARNING: INVOKESTATIC NOT ACCESSIBLE " + Modifier.toString(target.modifiers) + " " + target.owner.getName() + "." + name + desc + " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
        }
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (accessible original)");
        }
        super.visitMethodInsn(184, owner, name, desc);
        return;
      }
      // For a proxy target, the check uses the declaration registered for target.owner in
      // ClassRegistry2 rather than target.modifiers.
      MethodInfo targetInfo = ClassRegistry2.getReloadableClass(target.owner).getDeclaredClass().findMethod(name, desc);
      if (targetInfo != null && Modifier.isStatic(targetInfo.getAccess())) {
        if (resolver.isAccessible(targetInfo.getAccess(), target.owner, true)) {
          if (RebelLog.isTraceEnabled()) {
            RebelLog.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (acessible versioned)");
          }
          super.visitMethodInsn(184, owner, name, desc);
          return;
        }
      }
      // Current info missing, no longer static or not accessible: log a warning, then use the
      // selector.
      if (RebelLog.isEnabled()) {
        RebelLog.log("WARNING: INVOKESTATIC UNHANDLED " + Modifier.toString(target.modifiers) + " " + target.owner.getName() + "." + name + desc + " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (missing dependency)");
      }
      super.visitMethodInsn(184, owner, name, desc);
      return;
    }
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("INVOKESTATIC " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (selector fallback)");
    }
    BytecodeTransformer.createArgumentArray(emitter, desc);
    BytecodeTransformer.emitStaticSelectorCall(emitter, this.context, owner, name, desc);
  }

  private void rewriteInvokeVirtual(String owner, String name, String desc) {
    // Matches Object.clone()Ljava/lang/Object; exactly; the receiver already on the stack becomes
    // the single Object argument of the static helper, whose Object result matches the original
    // return type.
    if (owner.equals("java/lang/Object") && name.equals("clone") && desc.equals("()Ljava/lang/Object;")) {
      // Object.clone() should not be intercepted by usual rewriting...
      if (cloneHelperClass == null) {
        // The helper class is looked up once and cached in the static field; a missing class is
        // rethrown as NoClassDefFoundError.
        try {
          cloneHelperClass = Class.forName("com.talnolio.javarebel.ReflectionHelper");
        } catch (ClassNotFoundException e) {
          throw new NoClassDefFoundError(e.getMessage());
        }
      }
      super.visitMethodInsn(184, DescriptorUtil.toInternalName(cloneHelperClass), "invokeObjectClone", "(Ljava/lang/Object;)Ljava/lang/Object;");
      return;
    }
    try {
      final ResolvedMember target = resolver.findMethod(resolver.resolveClass(owner), name, desc);
      // A private target never stays INVOKEVIRTUAL, even when accessible; it falls through to the
      // virtual selector.
      if (target != null && !Modifier.isPrivate(target.modifiers) && resolver.isAccessible(target.modifiers, target.owner, true)) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (accessible)");
        }
        super.visitMethodInsn(182, owner, name, desc);
        return;
      }
      if (target != null && RebelLog.isEnabled()) {
        RebelLog.log("WARNING: INVOKEVIRTUAL UNHANDLED " + Modifier.toString(target.modifiers) + " " + target.owner.getName() + "." + name + desc + " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        RebelLog.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + className + "." + name + desc + " (missing dependency)");
      }
      super.visitMethodInsn(182, owner, name, desc);
      return;
    }
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("INVOKEVIRTUAL " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + className + "." + "__jr_selector__" + "(I[Ljava/lang/Object;)Ljava/lang/Object;" + " (selector fallback)");
    }
    // Arguments are packed into an array before the virtual selector call for owner.name desc is
    // emitted.
    BytecodeTransformer.createArgumentArray(emitter, desc);
    BytecodeTransformer.emitVirtualSelectorCall(emitter, this.context, owner, name, desc);
  }

  /**
   * Caches filled on first use and shared by all instances: the clone helper supplies its internal
   * name, and String supplies its type name for the swaps in the put paths.
   */
  static Class cloneHelperClass;
  static Class stringClass;

  /**
   * Names the four field opcodes for log lines; any other value throws IllegalArgumentException.
   */
  private String opcodeName(int opcode) {
    switch (opcode) {
      case 181:
        return "PUTFIELD";
      case 179:
        return "PUTSTATIC";
      case 178:
        return "GETSTATIC";
      case 180:
        return "GETFIELD";
      default:
        throw new IllegalArgumentException("" + opcode);
    }
  }

  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    StopWatchFactory w = StopWatchFactory.start2("VerMethodVisitor");
    try {
      // GETSTATIC (178) and PUTSTATIC (179) are static accesses; this flag drives the field lookup
      // and the static comparison below.
      final boolean targetStatic = (opcode == 178 || opcode == 179);
      try {
        // The field's type is resolved from its descriptor so that findField matches on type as
        // well as name.
        final Class type = resolver.resolveType(desc);
        final ResolvedClass resolvedClass = resolver.resolveClass(owner);
        final ResolvedMember target = resolver.findField(resolvedClass, name, type, targetStatic);
        if (target == null) {
          if (RebelLog.isEnabled()) {
            RebelLog.log("WARNING: " + opcodeName(opcode) + " NOT FOUND" + " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
          }
          super.visitFieldInsn(opcode, owner, name, desc);
          return;
        }
        // A target that is not a proxy keeps its original instruction.
        if (!target.proxy) {
          if (RebelLog.isTraceEnabled()) {
            RebelLog.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (original accessible)");
          }
          super.visitFieldInsn(opcode, owner, name, desc);
          return;
        }
        FieldInfo fieldInfo = ClassRegistry2.getReloadableClass(target.owner).getDeclaredClass().getField(name, desc);
        if (fieldInfo == null || Modifier.isStatic(fieldInfo.getAccess()) != targetStatic) {
          // Holder access uses the declaring type found by resolution, converted to internal form,
          // rather than the instruction's owner.
          String ownerName = target.owner.getName().replace('.', '/');
          if (RebelLog.isTraceEnabled()) {
            RebelLog.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + ownerName + "." + name + desc + " (versioned)");
          }
          switch (opcode) {
            case 180: // GETFIELD
              emitGetField(opcode, ownerName, name, desc);
              break;
            case 178: // GETSTATIC
              emitGetStatic(opcode, ownerName, name, desc, target.owner.isInterface());
              break;
            case 181: // PUTFIELD
              emitPutField(opcode, ownerName, name, desc);
              break;
            case 179: // PUTSTATIC
              emitPutStatic(opcode, ownerName, name, desc, target.owner.isInterface());
              break;
          }
          return;
        }
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (proxy)");
        }
        super.visitFieldInsn(opcode, owner, name, desc);
        return;
      } catch (MissingDependencyException e) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt(opcodeName(opcode) + " " + owner + "." + name + desc + " from " + className + "." + methodName + methodDesc + " -> " + owner + "." + name + desc + " (missing dependency)");
        }
      }
      super.visitFieldInsn(opcode, owner, name, desc);
      return;
    } finally {
      if (w != null) w.stop();
    }
  }

  /**
   * Pushes the static field-values holder. On interfaces it is read as a static field, and on
   * classes it is fetched through a static method; both are named __JR_STATIC_FIELDS__.
   */
  private void loadStaticFieldsHolder(String owner, boolean isInterface) {
    if (isInterface) {
      emitter.visitFieldInsn(178, owner, "__JR_STATIC_FIELDS__", FIELD_VALUES_DESCRIPTOR);
    } else {
      emitter.visitMethodInsn(184, owner, "__JR_STATIC_FIELDS__", STATIC_FIELD_VALUES_GETTER_DESCRIPTOR);
    }
  }

  /**
   * The stack goes from empty to holder then key, where the key is name+desc (for example
   * "countI"); the getter dispatch for desc is emitted last.
   */
  private void emitGetStatic(int opcode, String owner, String name, String desc, boolean isInterface) {
    loadStaticFieldsHolder(owner, isInterface);
    emitter.push(name + desc);
    BytecodeTransformer.emitGetterDispatch(emitter, desc);
  }

  /**
   * Starting from the value, the holder is pushed, giving value, holder. A swap gives holder,
   * value; pushing the key gives holder, value, key. A second swap gives holder, key, value before
   * the setter dispatch for desc.
   */
  private void emitPutStatic(int opcode, String owner, String name, String desc, boolean isInterface) {
    loadStaticFieldsHolder(owner, isInterface);
    // swap is given both operand types, the value's type below and the holder's type on top.
    emitter.swap(DescriptorUtil.toTypeName(desc), DescriptorUtil.toTypeName(FIELD_VALUES_DESCRIPTOR));
    emitter.push(name + desc);
    // String's class is cached once so that its type name can be given to the next swap.
    if (stringClass == null) {
      try {
        stringClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    emitter.swap(DescriptorUtil.toTypeName(desc), DescriptorUtil.toTypeName(stringClass));
    BytecodeTransformer.emitSetterDispatch(emitter, desc);
  }

  /**
   * Starting from the object reference, the instance getter named by
   * NameUtil.makeFieldsName(owner) replaces it with its holder; then the key name+desc is pushed
   * for the getter dispatch.
   */
  private void emitGetField(int opcode, String owner, String name, String desc) {
    emitter.visitMethodInsn(182, owner, NameUtil.makeFieldsName(owner), FIELD_VALUES_GETTER_DESCRIPTOR);
    emitter.push(name + desc);
    BytecodeTransformer.emitGetterDispatch(emitter, desc);
  }

  /**
   * Starting from object, value: a swap gives value, object, and the getter gives value, holder. A
   * swap gives holder, value, pushing the key gives holder, value, key, and a last swap gives
   * holder, key, value before the setter dispatch.
   */
  private void emitPutField(int opcode, String owner, String name, String desc) {
    // The object's type is given as className, the visited class, whichever class declares the
    // field.
    emitter.swap(DescriptorUtil.toObjectType(className), DescriptorUtil.toTypeName(desc));
    emitter.visitMethodInsn(182, owner, NameUtil.makeFieldsName(owner), FIELD_VALUES_GETTER_DESCRIPTOR);
    emitter.swap(DescriptorUtil.toTypeName(desc), DescriptorUtil.toTypeName(FIELD_VALUES_DESCRIPTOR));
    emitter.push(name + desc);
    if (stringClass == null) {
      try {
        stringClass = Class.forName("java.lang.String");
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }
    emitter.swap(DescriptorUtil.toTypeName(desc), DescriptorUtil.toTypeName(stringClass));
    BytecodeTransformer.emitSetterDispatch(emitter, desc);
  }



}
