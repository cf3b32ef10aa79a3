/*
 * Rewrites the method calls, field accesses and invokedynamic bootstrap arguments of one method of
 * a class as they pass to the next visitor in the chain. Each call or field access is resolved
 * against the already loaded class through an AccessResolver. When the target is found and
 * accessible, the instruction goes on unchanged. Otherwise it becomes a redirect: a static call on
 * the class named by classInfo.getClassPath(), a generated accessor or super proxy on the current
 * class, or a selector call that takes the arguments packed into an Object array. Versioned fields
 * are read and written through a field-values object keyed by name plus descriptor, and a
 * dependency that cannot be loaded leaves the original instruction in place.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.objectweb.asm.Handle;

/**
 * One instance serves one method; the method name and descriptor passed to the constructor build
 * the emitter and appear in every trace and warning line.
 */
public class VersioningMethodVisitor extends DelegatingMethodVisitor implements ExcludedNames, ClassVisitorHook {
  /**
   * Supplies the class loader used for all lookups and the config held in classInfo.
   */
  private final VersionContext context;
  /**
   * Emitter built over the same chain as the superclass; used for pushes, swaps and the
   * multi-instruction redirect sequences.
   */
  private final BytecodeEmitter writer;
  private final String className;
  /**
   * The class as already loaded by the context's loader; the resolver checks access against it,
   * and invokeSuperViaProxy looks up proxy and final methods on it reflectively.
   */
  private final Class loadedClass;
  /**
   * getInitialClass() gives the methods of the class as first loaded; getClassPath() names the
   * class that receives redirected own-class calls, private static calls and method handles.
   */
  private final ClassInfo classInfo;
  private final AccessResolver resolver;

  private final String methodName;
  private final String methodDesc;

  /**
   * The class must already be loadable from the context's loader, or construction fails with
   * ClassLoadFailure; later lookups rely on loadedClass being set.
   */
  public VersioningMethodVisitor(ClassVisitorChain next, String className, VersionContext context, int access, String name, String desc) {
    super(next);
    this.context = context;
    methodName = name;
    methodDesc = desc;
    writer = new BytecodeEmitter(next, access, methodName, methodDesc);
    this.className = className;
    try {
      // className is in internal form, so slashes become dots for loadClass, e.g. "com/x/Foo" is
      // loaded as "com.x.Foo".
      loadedClass = this.context.getClassLoader().loadClass(className.replace('/', '.'));
    } catch (ClassNotFoundException e) {
      // The class just MUST be there already.
      throw new ClassLoadFailure(e);
    }
    classInfo = this.context.getConfig();
    resolver = new AccessResolver(this.context, loadedClass);
  }

  /**
   * Only when ProductInfo.isRenameThis() is set does a debug entry named "this" get the name
   * "that"; the slot index, labels and type stay as they are, so only the name shown in the local
   * variable table changes.
   */
  public void visitLocalVariable(String name, String desc, String signature, Label start, Label end, int index) {
    if (ProductInfo.isRenameThis()) {
      if (name.equals("this")) {
        name = "that";
      }
    }
    super.visitLocalVariable(name, desc, signature, start, end, index);
  }

  /**
   * Dispatches on the call opcode to one of the invoke helpers, each of which either passes the
   * call on or emits a redirect in its place.
   */
  @Override
  public void visitMethodInsn(int opcode, String owner, String name, String desc) {
    @SuppressWarnings({"UnusedDeclaration", "UnusedAssignment"})
    StopWatchFactory stopWatch = StopWatchFactory.start2("VerMethodVisitor");
    try {
      // 183 = INVOKESPECIAL, 184 = INVOKESTATIC, 185 = INVOKEINTERFACE
      if (owner.charAt(0) == '[') {
        // An owner starting with '[' is an array type such as "[Ljava/lang/String;"; such calls
        // bypass resolution entirely, including the Object.clone special case in invokeVirtual.
        super.visitMethodInsn(opcode, owner, name, desc);
      } else if (opcode == 183) {
        // Constructor calls are resolved only when ProductInfo.isUnverifiableLoaded() or
        // ProductInfo.canRedefineClass() holds; with both false, the original constructor call is
        // kept.
        if ("<init>".equals(name)) {
          if (ProductInfo.isUnverifiableLoaded()) {
            invokeConstructor(owner, name, desc);
          } else {
            if (ProductInfo.canRedefineClass()) {
              invokeConstructor(owner, name, desc);
            } else {
              super.visitMethodInsn(opcode, owner, name, desc);
            }
          }
        } else {
          // Non-constructor special calls are either calls on this class's own methods or super
          // calls; invokeSuper separates the two.
          invokeSuper(owner, name, desc);
        }
      } else if (opcode == 184) {
        invokeStatic(owner, name, desc);
      } else if (opcode == 185) {
        invokeInterface(owner, name, desc);
      } else {
        // Every opcode not matched above, not only the virtual-call one, is handled by
        // invokeVirtual.
        invokeVirtual(owner, name, desc);
      }
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

/**
 * Keeps the interface call when the resolved method is declared in an interface or when a
 * dependency is missing. If the method is not found, or is found on a class rather than an
 * interface, the arguments are packed and an interface selector call is emitted instead. For
 * example, a method added to the interface after it was loaded does not resolve, so its call goes
 * to the selector.
 */
private void invokeInterface(String owner, String name, String desc) {
    StringBuffer debugOut;

    try {
      ResolvedMember member = resolver.findVirtualMethod(resolver.loadClass(owner), name, desc);
      // A non-null member whose owner is a class rather than an interface falls through to the
      // selector, just as an unresolved one does.
      if (member != null && member.owner.isInterface()) {
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKEINTERFACE ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" (interface method found)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        writer.visitMethodInsn(185, owner, name, desc);
        return;
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        debugOut = new StringBuffer();
        debugOut.append("INVOKEINTERFACE ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" from ");
        debugOut.append(className).append('.').append(methodName).append(methodDesc);
        debugOut.append(" -> ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" (missing dependency)");
        RebelLog.traceCrypt(debugOut.toString());
      }
      writer.visitMethodInsn(185, owner, name, desc);
      return;
    }

    if (RebelLog.isTraceEnabled()) {
      debugOut = new StringBuffer();
      debugOut.append("INVOKEINTERFACE ");
      debugOut.append(owner).append('.').append(name).append(desc);
      debugOut.append(" from ");
      debugOut.append(className).append('.').append(methodName).append(methodDesc);
      debugOut.append(" -> ");
      debugOut.append(owner).append('.').append("__jr_selector__").append("(I[Ljava/lang/Object;)Ljava/lang/Object;");
      debugOut.append(" (fallback to selector) ");
      RebelLog.traceCrypt(debugOut.toString());
    }
    // The argument packing must come before the selector call, because the selector takes an int
    // and an Object array rather than the original parameters.
    BytecodeTransformer.createArgumentArray(writer, desc);
    BytecodeTransformer.emitInterfaceSelectorCall(writer, context, owner, name, desc);
  }

  /**
   * Resolves the constructor on the loaded owner class. If it is accessible, with the magic
   * accessor allowed when the product permits, the call is kept. If it is found but not
   * accessible, the call becomes a constructor of the current class whose descriptor carries an
   * extra ConstructorMarker parameter. If no constructor is found, a redirect is emitted through
   * emitConstructorRedirect. A missing dependency keeps the original call.
   */
  private void invokeConstructor(String owner, String name, String desc) {
    StringBuffer debugOut;

    try {
      ResolvedMember member = resolver.findConstructor(resolver.loadClass(owner), desc);
      if (member != null) {
        if (resolver.checkAccess(member.modifiers, member.owner, ProductInfo.canUseMagicAccessor())) {
          if (RebelLog.isTraceEnabled()) {
            debugOut = new StringBuffer();
            debugOut.append("INVOKECONSTRUCTOR ");
            debugOut.append(owner).append('.').append(name).append(desc);
            debugOut.append(" from ");
            debugOut.append(className).append('.').append(methodName).append(methodDesc);
            debugOut.append(" -> ");
            debugOut.append(owner).append('.').append(name).append(desc);
            debugOut.append(" (accessible)");
            RebelLog.traceCrypt(debugOut.toString());
          }
          writer.visitMethodInsn(183, owner, "<init>", desc);
          return;
        }
        // The marker class is loaded once and kept in a static field that every instance shares.
        if (gaClass == null) {
          gaClass = classForName("com.talnolio.javarebel.ConstructorMarker");
        }
        // The protected descriptor is the original one extended with a ConstructorMarker parameter
        // of the descriptor produced by DescriptorUtil.ofClass(gaClass).
        String protectedDesc = DescriptorRenamer.appendParameter(DescriptorUtil.ofClass(gaClass), desc);
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKECONSTRUCTOR ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(protectedDesc);
          debugOut.append(" (protected)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        // A null is pushed as the value of the extra marker parameter, so the stack matches
        // protectedDesc before the call.
        writer.push((String) null);
        // This call names className, not owner, as the class whose constructor receives the marked
        // descriptor.
        writer.visitMethodInsn(183, className, "<init>", protectedDesc);
        return;
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        debugOut = new StringBuffer();
        debugOut.append("INVOKECONSTRUCTOR ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" from ");
        debugOut.append(className).append('.').append(methodName).append(methodDesc);
        debugOut.append(" -> ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" (missing dependency)");
        RebelLog.traceCrypt(debugOut.toString());
      }
      writer.visitMethodInsn(183, owner, "<init>", desc);
      return;
    }
    BytecodeTransformer.createArgumentArray(writer, desc);
    BytecodeTransformer.emitConstructorRedirect(writer, context, owner, desc);
  }

  /**
   * A special call whose owner is this class goes to invokeOwnSpecial. A call on any other owner
   * is a super call, emitted directly via the magic accessor when the product allows it, or
   * otherwise through a proxy.
   */
  private void invokeSuper(String owner, String name, String desc) {
    // Calls on the class itself are redirected to the reloadable class.
    if (owner.equals(className)) {
      invokeOwnSpecial(owner, name, desc);
    } else {
      if (ProductInfo.canUseMagicAccessor()) {
        invokeSuperMethod(owner, name, desc);
      } else {
        invokeSuperViaProxy(owner, name, desc);
      }
    }
  }

  @Override
  public void visitInvokeDynamicInsn(String name, String desc, Handle bsm, Object... bsmArgs) {
    // Only the bootstrap arguments are rewritten; the name, descriptor and bootstrap handle pass
    // through unchanged.
    super.visitInvokeDynamicInsn(name, desc, bsm, versionedHandles(className, classInfo, bsmArgs));
  }

  /**
   * A method handle among the bootstrap arguments (a lambda's body, a method reference) that names a method of the
   * class which the loaded class lacks or holds as private gets the target that a call to it gets: the method of the
   * versioned class, as in invokeOwnSpecial and invokeStatic.
   */
  static Object[] versionedHandles(String className, ClassInfo classInfo, Object[] bsmArgs) {
    // The array is cloned, so the caller's varargs array is never modified and only replaced
    // entries differ.
    Object[] args = bsmArgs.clone();
    for (int i = 0; i < args.length; i++) {
      // Only handles owned by this exact class are considered; handles to other classes and
      // non-handle constants are kept.
      if (args[i] instanceof Handle && ((Handle) args[i]).getOwner().equals(className)) {
        Handle h = (Handle) args[i];
        // A null result means the method is absent from the class as first loaded, for example a
        // lambda body added by a later version.
        MethodInfo mi = classInfo.getInitialClass().getMethod(h.getName(), h.getDesc());
        // 5 = H_INVOKEVIRTUAL, 6 = H_INVOKESTATIC, 7 = H_INVOKESPECIAL, 9 = H_INVOKEINTERFACE; 8 (constructors) and the field kinds stay
        if (h.getTag() >= 5 && h.getTag() != 8 && (mi == null || Modifier.isPrivate(mi.getAccess()))) {
          // Every rewritten handle becomes tag 6 on the class path with the interface flag false.
          // A static target keeps its descriptor and gets the suffixed name, matching
          // invokeStatic's private case. An instance target keeps its name and gets the receiver
          // type inserted into its descriptor, matching invokeOwnSpecial.
          args[i] = h.getTag() == 6
              ? new Handle(6, classInfo.getClassPath(), NameUtil.addRsSuffix(h.getName()), h.getDesc(), false)
              : new Handle(6, classInfo.getClassPath(), h.getName(), DescriptorRenamer.insertReceiverDescriptor(className, h.getDesc()), false);
        }
      }
    }
    return args;
  }

  /**
   * A native method present in the initial class keeps its original special call. Every other
   * method, including one absent from the initial class (mi null), is called statically on the
   * class path, with this class inserted as the receiver type in the descriptor.
   */
  private void invokeOwnSpecial(String owner, String name, String desc) {
    final MethodInfo mi = classInfo.getInitialClass().getMethod(name, desc);
    if (mi != null && Modifier.isNative(mi.getAccess())) {
      super.visitMethodInsn(183, owner, name, desc);
    } else {
      super.visitMethodInsn(184, classInfo.getClassPath(), name,
              DescriptorRenamer.insertReceiverDescriptor(owner, desc));
    }
  }

  /**
   * Used when the magic accessor is allowed, so the access check at 247 always passes true. An
   * accessible super method keeps its special call. A method that is found but fails the check is
   * logged as unhandled and then goes to the selector, as does one that is not found. A missing
   * dependency keeps the original call.
   */
  private void invokeSuperMethod(String owner, String name, String desc) {
    StringBuffer debugOut;

    try {
      ResolvedMember member = resolver.findVirtualMethod(resolver.loadClass(owner), name, desc);
      if (member != null && resolver.checkAccess(member.modifiers, member.owner, true)) {
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESUPER ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" (accessible)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        super.visitMethodInsn(183, owner, name, desc);
        return;
      } else if (member != null) {
        // Unhandled case, notify.
        if (RebelLog.isEnabled()) {
          RebelLog.log("WARNING: INVOKESUPER UNHANDLED " + Modifier.toString(member.modifiers) + " " + member.owner.getName() + "." + name + desc +
                  " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
        }
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        debugOut = new StringBuffer();
        debugOut.append("INVOKESUPER ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" from ");
        debugOut.append(className).append('.').append(methodName).append(methodDesc);
        debugOut.append(" -> ");
        debugOut.append(className).append('.').append(name).append(desc);
        debugOut.append(" (missing dependency)");
        RebelLog.traceCrypt(debugOut.toString());
      }
      super.visitMethodInsn(183, owner, name, desc);
      return;
    }
    if (RebelLog.isTraceEnabled()) {
      debugOut = new StringBuffer();
      debugOut.append("INVOKESUPER ");
      debugOut.append(owner).append('.').append(name).append(desc);
      debugOut.append(" from ");
      debugOut.append(className).append('.').append(methodName).append(methodDesc);
      debugOut.append(" -> ");
      // The trace names the super selector built from className, which matches the class that
      // emitNamedSelectorCall is given below.
      debugOut.append(className).append('.').append(NameUtil.makeSuperSelector(className)).append("(I[Ljava/lang/Object;)Ljava/lang/Object;");
      debugOut.append(" (fallback to selector)");
      RebelLog.traceCrypt(debugOut.toString());
    }
    BytecodeTransformer.createArgumentArray(writer, desc);
    BytecodeTransformer.emitNamedSelectorCall(writer, context, className, name, desc);
  }

  /**
   * Makes two reflective probes on the loaded class, each bracketed by RebelState.enter and exit.
   * The first looks for a declared super proxy method whose name comes from makeJrmaName and whose
   * parameter and return types match; if it exists, the proxy is called on this class. The second
   * looks for a public method of that name; if it is final, the call is emitted with opcode 182 on
   * the owner. If neither probe succeeds, the call goes to the super selector. Class-loading
   * failures in either probe keep the original super call, and a SecurityException is rethrown
   * wrapped.
   */
  private void invokeSuperViaProxy(String owner, String name, String desc) {
    StringBuffer debugOut;

    // enter and exit are paired through finally, so the state is exited on the early return at 320
    // and on every exception path as well.
    RebelState.enter();
    try {
      try {
        String proxyName = NameUtil.makeJrmaName(name, desc, className);
        // Both parameter and return types are loaded through the context's loader; a type that
        // cannot be loaded lands in the ClassNotFoundException or NoClassDefFoundError handler
        // below.
        AccessChecker.findDeclaredMethod(loadedClass, proxyName,
                DescriptorRenamer.loadClasses(DescriptorUtil.getArgumentTypes(desc), context.getClassLoader()),
                DescriptorRenamer.loadClass(DescriptorUtil.getReturnType(desc), context.getClassLoader()));
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESUPER ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(className).append('.').append(proxyName).append(desc);
          debugOut.append(" (super proxy exists)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        writer.visitMethodInsn(182, className, proxyName, desc);
        return;
      } catch (SecurityException e) {
        // A SecurityException is not treated as "no proxy"; it aborts the rewrite of this method.
        throw AgentLocator.errorEchoAndWrap(e);
      } catch (NoSuchMethodException e) {
        // continue with no proxy
      } catch (ClassNotFoundException e) {
        // one of the classes is missing, just continue
        super.visitMethodInsn(183, owner, name, desc);
        return;
      } catch (NoClassDefFoundError e) {
        // one of the classes is still missing, just continue
        super.visitMethodInsn(183, owner, name, desc);
        return;
      }
    } finally {
      RebelState.exit();
    }

    RebelState.enter();
    try {
      // getMethod sees only public methods, inherited ones included; a non-public super method
      // raises NoSuchMethodException and so ends at the selector.
      Method sm = loadedClass.getMethod(name, DescriptorRenamer.loadClasses(DescriptorUtil.getArgumentTypes(desc), context.getClassLoader()));
      if (Modifier.isFinal(sm.getModifiers())) {
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESUPER ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" (public final method)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        // A final method cannot be overridden, so a virtual dispatch reaches the same body that
        // the super call would have reached.
        super.visitMethodInsn(182, owner, name, desc);
        return;
      }
    } catch (SecurityException e) {
      throw AgentLocator.errorEchoAndWrap(e);
    } catch (NoSuchMethodException e) {
      // continue with no selector
    } catch (ClassNotFoundException e) {
      // one of the classes is missing, just continue
      super.visitMethodInsn(183, owner, name, desc);
      return;
    } catch (NoClassDefFoundError e) {
      // one of the classes is still missing, just continue
      super.visitMethodInsn(183, owner, name, desc);
      return;
    } finally {
      RebelState.exit();
    }

    if (RebelLog.isTraceEnabled()) {
      debugOut = new StringBuffer();
      debugOut.append("INVOKESUPER ");
      debugOut.append(owner).append('.').append(name).append(desc);
      debugOut.append(" from ");
      debugOut.append(className).append('.').append(methodName).append(methodDesc);
      debugOut.append(" -> ");
      debugOut.append(className).append('.').append(NameUtil.makeSuperSelector(className)).append("(I[Ljava/lang/Object;)Ljava/lang/Object;");
      debugOut.append(" (fallback to selector)");
      RebelLog.traceCrypt(debugOut.toString());
    }
    BytecodeTransformer.createArgumentArray(writer, desc);
    BytecodeTransformer.emitNamedSelectorCall(writer, context, className, name, desc);
  }

  /**
   * Resolves the static method and works through an ordered chain of cases. If it is not found, a
   * warning is logged and the call is kept. Native methods keep the call. Private methods are
   * redirected to the suffixed name on the class path. Methods whose owner is not a proxy keep the
   * call, with a warning when access fails. For a proxy owner, the current declared class is
   * checked: if the method still exists there as static, the call is kept; otherwise a warning is
   * logged and the static selector is used. A missing dependency keeps the original call.
   */
  private void invokeStatic(String owner, String name, String desc) {
    StringBuffer debugOut;

    try {
      ResolvedMember member = resolver.findStaticMethod(resolver.loadClass(owner), name, desc);
      if (member == null) {
        // Unhandled case, notify.
        if (RebelLog.isEnabled()) {
          RebelLog.log("WARNING: INVOKESTATIC NOT FOUND from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
        }
        super.visitMethodInsn(184, owner, name, desc);
        return;
      } else if (Modifier.isNative(member.modifiers)) {
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESTATIC ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" (native)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        super.visitMethodInsn(184, owner, name, desc);
        return;
      } else if (Modifier.isPrivate(member.modifiers)) {
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESTATIC ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(classInfo.getClassPath()).append('.').append(NameUtil.addRsSuffix(name)).append(desc);
          debugOut.append(" (private)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        // Only the name changes here, with the same descriptor, on the class named by the class
        // path; versionedHandles applies the same mapping to static method handles.
        super.visitMethodInsn(184, classInfo.getClassPath(), NameUtil.addRsSuffix(name), desc);
        return;
      } else if (!member.proxy) {
        // An inaccessible non-proxy method is only logged, not redirected; the original call is
        // still emitted below.
        if (RebelLog.isEnabled() && !resolver.checkAccess(member.modifiers, member.owner, true)) {
          RebelLog.log("WARNING: INVOKESTATIC NOT ACCESSIBLE " + Modifier.toString(member.modifiers) + " " + member.owner.getName() + "." + name + desc +
                  " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
        }
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESTATIC ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" (accessible original)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        super.visitMethodInsn(184, owner, name, desc);
        return;
      }
      // Looks the method up in the reloadable class's current declaration rather than in the
      // loaded class, so a method that has been removed, or has stopped being static, fails this
      // test and falls through to the selector.
      final MethodInfo mi = ClassRegistry2.getReloadableClass(member.owner).getDeclaredClass().getMethod(name, desc);
      if (mi != null && Modifier.isStatic(mi.getAccess())) {
        if (RebelLog.isTraceEnabled()) {
          debugOut = new StringBuffer();
          debugOut.append("INVOKESTATIC ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" (acessible versioned)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        super.visitMethodInsn(184, owner, name, desc);
        return;
      } else {
        if (RebelLog.isEnabled()) {
          RebelLog.log("WARNING: INVOKESTATIC UNHANDLED " + Modifier.toString(member.modifiers) + " " + member.owner.getName() + "." + name + desc +
                  " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
        }
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        debugOut = new StringBuffer();
        debugOut.append("INVOKESTATIC ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" from ");
        debugOut.append(className).append('.').append(methodName).append(methodDesc);
        debugOut.append(" -> ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" (missing dependency)");
        RebelLog.traceCrypt(debugOut.toString());
      }
      super.visitMethodInsn(184, owner, name, desc);
      return;
    }
    // default fallback to selectors
    if (RebelLog.isTraceEnabled()) {
      debugOut = new StringBuffer();
      debugOut.append("INVOKESTATIC ");
      debugOut.append(owner).append('.').append(name).append(desc);
      debugOut.append(" from ");
      debugOut.append(className).append('.').append(methodName).append(methodDesc);
      debugOut.append(" -> ");
      debugOut.append(owner).append('.').append(name).append(desc);
      debugOut.append(" (selector fallback)");
      RebelLog.traceCrypt(debugOut.toString());
    }
    BytecodeTransformer.createArgumentArray(writer, desc);
    // The selector is reached only after the proxy case fails the declared-class check at 447.
    BytecodeTransformer.emitStaticSelectorCall(writer, context, owner, name, desc);
  }

  /**
   * An exact call to Object.clone()Ljava/lang/Object; becomes a static call to
   * ReflectionHelper.invokeObjectClone, which takes the receiver already on the stack as its only
   * argument. Other calls are resolved on the owner. An accessible method keeps the call. A
   * protected final method is called through a generated accessor on this class. Any other
   * protected method is logged and called by the same name on this class. Remaining cases, found
   * or not, go to the virtual selector; a missing dependency keeps the original call.
   */
  private void invokeVirtual(String owner, String name, String desc) {
    StringBuffer debugOut;


    if (owner.equals("java/lang/Object") && name.equals("clone") && desc.equals("()Ljava/lang/Object;")) {
      // ReflectionHelper is loaded once and cached in the shared static field.
      if (oNClass == null) {
        oNClass = classForName("com.talnolio.javarebel.ReflectionHelper");
      }
      super.visitMethodInsn(184, DescriptorUtil.getInternalName(oNClass),
              "invokeObjectClone", "(Ljava/lang/Object;)Ljava/lang/Object;");
      return;
    }
    try {
      ResolvedMember member = resolver.findVirtualMethod(resolver.loadClass(owner), name, desc);
      if (member != null) {
        // The magic accessor relaxation is offered only for non-private members, so an
        // inaccessible private method never passes this check.
        if (resolver.checkAccess(member.modifiers, member.owner, ProductInfo.canUseMagicAccessor() && !Modifier.isPrivate(member.modifiers))) {
          if (RebelLog.isTraceEnabled()) {
            debugOut = new StringBuffer();
            debugOut.append("INVOKEVIRTUAL ");
            debugOut.append(owner).append('.').append(name).append(desc);
            debugOut.append(" from ");
            debugOut.append(className).append('.').append(methodName).append(methodDesc);
            debugOut.append(" -> ");
            debugOut.append(owner).append('.').append(name).append(desc);
            debugOut.append(" (accessible)");
            RebelLog.traceCrypt(debugOut.toString());
          }
          super.visitMethodInsn(182, owner, name, desc);
          return;
        } else if (Modifier.isProtected(member.modifiers) && Modifier.isFinal(member.modifiers)) {
          String orgName = name;
          // name now holds the accessor name, which both the emitted call and the trace's target
          // use; orgName keeps the original so the trace can show the source.
          name = NameUtil.makeJrmaName(name, desc, className);
          if (RebelLog.isTraceEnabled()) {
            debugOut = new StringBuffer();
            debugOut.append("INVOKEVIRTUAL ");
            debugOut.append(owner).append('.').append(orgName).append(desc);
            debugOut.append(" from ");
            debugOut.append(className).append('.').append(methodName).append(methodDesc);
            debugOut.append(" -> ");
            debugOut.append(className).append('.').append(name).append(desc);
            debugOut.append(" (protected final)");
            RebelLog.traceCrypt(debugOut.toString());
          }
          writer.visitMethodInsn(182, className, name, desc);
          return;
        } else if (Modifier.isProtected(member.modifiers)) {
          if (RebelLog.isEnabled()) {
            RebelLog.log("WARNING: INVOKEVIRTUAL DIRECT PROTECTED " + Modifier.toString(member.modifiers) + " " + member.owner.getName() + "." + name + desc +
                    " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
          }
          if (RebelLog.isTraceEnabled()) {
            debugOut = new StringBuffer();
            debugOut.append("INVOKEVIRTUAL ");
            debugOut.append(owner).append('.').append(name).append(desc);
            debugOut.append(" from ");
            debugOut.append(className).append('.').append(methodName).append(methodDesc);
            debugOut.append(" -> ");
            debugOut.append(className).append('.').append(name).append(desc);
            debugOut.append(" (protected subclass)");
            RebelLog.traceCrypt(debugOut.toString());
          }
          // The call is retargeted to this class under the original name and descriptor, relying
          // on this class inheriting the protected method.
          super.visitMethodInsn(182, className, name, desc);
          return;
        }
      }
      // Only a member that was found but failed every branch is logged; an unresolved member goes
      // to the selector silently.
      if (member != null && RebelLog.isEnabled()) {
        // Unhandled case, notify.
        RebelLog.log("WARNING: INVOKEVIRTUAL UNHANDLED " + Modifier.toString(member.modifiers) + " " + member.owner.getName() + "." + name + desc +
                " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
      }
    } catch (MissingDependencyException e) {
      if (RebelLog.isTraceEnabled()) {
        debugOut = new StringBuffer();
        debugOut.append("INVOKEVIRTUAL ");
        debugOut.append(owner).append('.').append(name).append(desc);
        debugOut.append(" from ");
        debugOut.append(className).append('.').append(methodName).append(methodDesc);
        debugOut.append(" -> ");
        debugOut.append(className).append('.').append(name).append(desc);
        debugOut.append(" (missing dependency)");
        RebelLog.traceCrypt(debugOut.toString());
      }
      super.visitMethodInsn(182, owner, name, desc);
      return;
    }
    if (RebelLog.isTraceEnabled()) {
      debugOut = new StringBuffer();
      debugOut.append("INVOKEVIRTUAL ");
      debugOut.append(owner).append('.').append(name).append(desc);
      debugOut.append(" from ");
      debugOut.append(className).append('.').append(methodName).append(methodDesc);
      debugOut.append(" -> ");
      debugOut.append(className).append('.').append("__jr_selector__").append("(I[Ljava/lang/Object;)Ljava/lang/Object;");
      debugOut.append(" (selector fallback)");
      RebelLog.traceCrypt(debugOut.toString());
    }
    BytecodeTransformer.createArgumentArray(writer, desc);
    BytecodeTransformer.emitVirtualSelectorCall(writer, context, owner, name, desc);
  }

  /**
   * Maps only the four field opcodes to their names and throws for any other value; it is used
   * only to build field trace and warning text.
   */
  private String opcodeName(int opcode) {
    switch (opcode) {
      case 180:
        return "GETFIELD";
      case 178:
        return "GETSTATIC";
      case 181:
        return "PUTFIELD";
      case 179:
        return "PUTSTATIC";
    }
    throw new IllegalArgumentException("" + opcode);
  }

  /**
   * Resolves the field on the owner using the field type loaded from desc and the static-ness
   * taken from the opcode. If the field is not found, a warning is logged and the access is kept.
   * For a field whose owner is not a proxy, the access is kept when access checks pass; otherwise
   * a read becomes a call to a generated getter on this class and other accesses become a call to
   * a generated setter. For a proxy owner, the access is kept when the current declared class
   * still has the field with the same static-ness; otherwise it goes through the field-values
   * object of the versioned owner.
   */
  public void visitFieldInsn(int opcode, String owner, String name, String desc) {
    @SuppressWarnings({"UnusedDeclaration"})
    StopWatchFactory stopWatch = StopWatchFactory.start2("VerMethodVisitor");
    try {
      // 178 = GETSTATIC, 179 = PUTSTATIC
      boolean isStatic = opcode == 178 || opcode == 179;
      try {
        // Loading the field type first means a missing field type raises
        // MissingDependencyException, which keeps the original access.
        Class type = resolver.loadNamedClass(desc);
        Class dynamicClass = resolver.loadClass(owner);
        ResolvedMember member = resolver.findField(dynamicClass, name, type, isStatic);
        if (member == null) {
          if (RebelLog.isEnabled()) {
            // Unhandled case, notify.
            RebelLog.log("WARNING: " + opcodeName(opcode) + " NOT FOUND" + " from " + className + "." + methodName + methodDesc + " for " + owner + "." + name + desc);
          }
          super.visitFieldInsn(opcode, owner, name, desc);
          return;
        } else if (!member.proxy) {
          // Static accesses always allow the magic accessor in the check; instance accesses allow
          // it only when ProductInfo.canUseMagicAccessor() is true.
          if (resolver.checkAccess(member.modifiers, member.owner, isStatic || ProductInfo.canUseMagicAccessor())) {
            if (RebelLog.isTraceEnabled()) {
              StringBuffer debugOut = new StringBuffer();
              debugOut.append(opcodeName(opcode)).append(' ');
              debugOut.append(owner).append('.').append(name).append(desc);
              debugOut.append(" from ");
              debugOut.append(className).append('.').append(methodName).append(methodDesc);
              debugOut.append(" -> ");
              debugOut.append(owner).append('.').append(name).append(desc);
              debugOut.append(" (original accessible)");
              RebelLog.traceCrypt(debugOut.toString());
            }
            super.visitFieldInsn(opcode, owner, name, desc);
            return;
          } else if (opcode == 180) {
            String getterName = NameUtil.makeGetName(name, desc, className);
            // The getter takes no arguments and returns the field type, e.g. desc "J" gives "()J";
            // the object already on the stack becomes its receiver.
            String getterDesc = "()" + desc;
            if (RebelLog.isTraceEnabled()) {
              StringBuffer debugOut = new StringBuffer();
              debugOut.append(opcodeName(opcode)).append(' ');
              debugOut.append(owner).append('.').append(name).append(desc);
              debugOut.append(" from ");
              debugOut.append(className).append('.').append(methodName).append(methodDesc);
              debugOut.append(" -> ");
              debugOut.append(className).append('.').append(getterName).append(getterDesc);
              debugOut.append(" (original instance protected)");
              RebelLog.traceCrypt(debugOut.toString());
            }
            super.visitMethodInsn(182, className, getterName, getterDesc);
            return;
          } else {
            String setterName = NameUtil.makeSetName(name, desc, className);
            // The setter takes the field type and returns void, e.g. desc "I" gives "(I)V"; the
            // object and value already on the stack become its receiver and argument.
            String setterDesc = "(" + desc + ")V";
            if (RebelLog.isTraceEnabled()) {
              StringBuffer debugOut = new StringBuffer();
              debugOut.append(opcodeName(opcode)).append(' ');
              debugOut.append(owner).append('.').append(name).append(desc);
              debugOut.append(" from ");
              debugOut.append(className).append('.').append(methodName).append(methodDesc);
              debugOut.append(" -> ");
              debugOut.append(className).append('.').append(setterName).append(setterDesc);
              debugOut.append(" (original instance protected)");
              RebelLog.traceCrypt(debugOut.toString());
            }
            super.visitMethodInsn(182, className, setterName, setterDesc);
            return;
          }
        } else {
          FieldInfo fi = ClassRegistry2.getReloadableClass(member.owner).getDeclaredClass().getField(name, desc);
          // The field must exist in the current declared class and also match the opcode's
          // static-ness; a field that changed between static and instance takes the versioned path
          // below.
          if (fi != null && Modifier.isStatic(fi.getAccess()) == isStatic) {
            if (RebelLog.isTraceEnabled()) {
              StringBuffer debugOut = new StringBuffer();
              debugOut.append(opcodeName(opcode)).append(' ');
              debugOut.append(owner).append('.').append(name).append(desc);
              debugOut.append(" from ");
              debugOut.append(className).append('.').append(methodName).append(methodDesc);
              debugOut.append(" -> ");
              debugOut.append(owner).append('.').append(name).append(desc);
              debugOut.append(" (proxy)");
              RebelLog.traceCrypt(debugOut.toString());
            }
            super.visitFieldInsn(opcode, owner, name, desc);
            return;
          }
          // Converts the owner to internal form, e.g. "com.x.Foo" becomes "com/x/Foo", for the
          // emitted calls.
          String versionedOwner = member.owner.getName().replace('.', '/');
          if (RebelLog.isTraceEnabled()) {
            StringBuffer debugOut = new StringBuffer();
            debugOut.append(opcodeName(opcode)).append(' ');
            debugOut.append(owner).append('.').append(name).append(desc);
            debugOut.append(" from ");
            debugOut.append(className).append('.').append(methodName).append(methodDesc);
            debugOut.append(" -> ");
            debugOut.append(versionedOwner).append('.').append(name).append(desc);
            debugOut.append(" (versioned)");
            RebelLog.traceCrypt(debugOut.toString());
          }
          switch (opcode) {
            case 178:
              // The interface flag chooses how the static field values are fetched in
              // loadStaticFields.
              emitStaticFieldLoad(opcode, versionedOwner, name, desc, member.owner.isInterface());
              return;
            case 180:
              emitGetField(opcode, versionedOwner, name, desc);
              return;
            case 179:
              emitStaticFieldStore(opcode, versionedOwner, name, desc, member.owner.isInterface());
              return;
            case 181:
              emitPutField(opcode, versionedOwner, name, desc);
              return;
          }
        }
      } catch (MissingDependencyException e) {
        if (RebelLog.isTraceEnabled()) {
          StringBuffer debugOut = new StringBuffer();
          debugOut.append(opcodeName(opcode)).append(' ');
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" from ");
          debugOut.append(className).append('.').append(methodName).append(methodDesc);
          debugOut.append(" -> ");
          debugOut.append(owner).append('.').append(name).append(desc);
          debugOut.append(" (missing dependency)");
          RebelLog.traceCrypt(debugOut.toString());
        }
        super.visitFieldInsn(opcode, owner, name, desc);
        return;
      }
    } finally {
      if (stopWatch != null) {
        stopWatch.stop();
      }
    }
  }

  /**
   * Pushes the static field-values object of owner: interfaces read a static field, while classes
   * call a static getter of the same name.
   */
  private void loadStaticFields(String owner, boolean isInterface) {
    if (isInterface) {
      writer.visitFieldInsn(178, owner,
          "__JR_STATIC_FIELDS__", FIELD_VALUES_DESCRIPTOR);
    } else {
      writer.visitMethodInsn(184, owner,
          "__JR_STATIC_FIELDS__", STATIC_FIELD_VALUES_GETTER_DESCRIPTOR);
    }
  }

  private void emitStaticFieldLoad(int opcode, String owner, String name,
                                   String desc, boolean isInterface) {
    // GETSTATIC
    loadStaticFields(owner, isInterface);
    // The key is the field name followed by its descriptor, e.g. "count" with "I" gives "countI",
    // so two fields with the same name but different types get different keys.
    writer.push(name + desc);
    // convert type
    BytecodeTransformer.emitGetterDispatch(writer, desc);
  }

  /**
   * Reorders the stack from a single value into fields, key, value for the setter dispatch. In
   * each swap, the first type is that of the lower entry and the second that of the upper entry.
   */
  private void emitStaticFieldStore(int opcode, String owner, String name,
                                    String desc, boolean isInterface) {
    // STACK: value
    loadStaticFields(owner, isInterface);
    // STACK: value, fields
    writer.swap(DescriptorUtil.parse(desc), DescriptorUtil.parse(FIELD_VALUES_DESCRIPTOR));
    // STACK: fields, value
    writer.push(name + desc);
    // STACK: fields, value, name
    writer.swap(DescriptorUtil.parse(desc), DescriptorUtil.ofClass(
        stringClass == null
        ? stringClass = classForName("java.lang.String")
        : stringClass));
    // STACK: fields, name, value
    BytecodeTransformer.emitSetterDispatch(writer, desc);
  }

  /**
   * The object on the stack is consumed by the instance call that returns its field-values object;
   * the key is then pushed for the typed getter dispatch.
   */
  private void emitGetField(int opcode, String owner, String name,
                            String desc) {
    // GETFIELD
    // STACK: obj
    writer.visitMethodInsn(182, owner,
        NameUtil.makeFieldsName(owner), FIELD_VALUES_GETTER_DESCRIPTOR);
    // STACK: fields
    writer.push(name + desc);
    // STACK: fields, name
    BytecodeTransformer.emitGetterDispatch(writer, desc);
  }

  /**
   * Turns obj, value into fields, key, value with three swaps and one instance call. The first
   * swap types the object with className rather than with the versioned owner.
   */
  private void emitPutField(int opcode, String owner, String name,
                            String desc) {
    // PUTFIELD
    // STACK: obj, value
    writer.swap(DescriptorUtil.fromInternalName(className),
            DescriptorUtil.parse(desc));
    // STACK: value, obj
    writer.visitMethodInsn(182, owner, NameUtil.makeFieldsName(owner),
        FIELD_VALUES_GETTER_DESCRIPTOR);
    // STACK: value, fields
    writer.swap(DescriptorUtil.parse(desc), DescriptorUtil.parse(FIELD_VALUES_DESCRIPTOR));
    // STACK: fields, value
    writer.push(name + desc);
    // STACK: fields, value, name
    writer.swap(DescriptorUtil.parse(desc), DescriptorUtil.ofClass(
        stringClass == null
        ? stringClass = classForName("java.lang.String")
        : stringClass));
    // STACK: fields, name, value
    BytecodeTransformer.emitSetterDispatch(writer, desc);
  }

  /**
   * The three Class fields are lazy caches shared by all instances, each filled on first use by
   * classForName.
   */
  static Class gaClass;
  static Class oNClass;
  static Class stringClass;
  /**
   * Uses the one-argument Class.forName, which loads through this class's own loader and
   * initializes the class. A ClassNotFoundException is rethrown as NoClassDefFoundError, an
   * unchecked Error, so callers need no throws clause.
   */
  static Class classForName(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
