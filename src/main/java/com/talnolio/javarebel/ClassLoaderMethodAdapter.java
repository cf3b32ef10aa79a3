/*
 * Injects bytecode into class loader methods, choosing what to inject by the visited method's name
 * and descriptor. visitCode emits a prefix for findClass-style lookups and for findResource and
 * findResources, and visitInsn emits calls before the returns of addURL and getURLs. Each helper
 * class the emitted code calls is resolved once through loadClass and cached in a static field,
 * and its internal name or descriptor is written into the call. Opcodes appear as JVM numbers: 25
 * aload, 58 astore, 89 dup, 184 invokestatic, 185 invokeinterface, 182 invokevirtual, 153 ifeq,
 * 198 ifnull, 194/195 monitorenter/monitorexit, 176 areturn, 177 return, 191 athrow, 167 goto.
 */
package com.talnolio.javarebel;

/**
 * Instruments the class loader methods findClass, findResource, findResources,
 * addURL and getURLs.
 */
public class ClassLoaderMethodAdapter
  extends DelegatingMethodVisitor
  implements ClassVisitorHook
{
  /**
   * Name and descriptor of the wrapped method; every injection is gated on them, so a method
   * matching none of the checks is forwarded unchanged.
   */
  private String name;
  private String desc;
  /**
   * Caches filled lazily from loadClass; each use checks for null before resolving, so a class is
   * looked up only when first needed.
   */
  static Class classLoaderHelperClass;
  static Class runtimeFactoryClass;
  static Class rebelRuntimeClass;
  static Class integrationFactoryClass;
  static Class integrationClass;
  static Class transformerClass;

  public ClassLoaderMethodAdapter(ClassVisitorChain delegate, String name, String desc)
  {
    super(delegate);
    this.name = name;
    this.desc = desc;
  }

  public void visitCode()
  {
    // The prefix follows super.visitCode, so it precedes the original first instruction and runs
    // on every call before the method's own body.
    super.visitCode();

    // findClassOnClassPathOrNull is where the JDK 9+ application class loader finds its class path classes.
    if ((this.name.equals("findClass") || this.name.equals("findClassOnClassPathOrNull")) && (this.desc.equals("(Ljava/lang/String;)Ljava/lang/Class;")))
    {
      // The helper registers only a URLClassLoader; other loaders are registered by their integrations.
      mv.visitVarInsn(25, 0);

      // Passes this (slot 0) to registerRebelClassLoader before any lookup and outside the
      // monitor.
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(classLoaderHelperClass == null ? (classLoaderHelperClass = loadClass("com.talnolio.javarebel.ClassLoaderRegistry")) : classLoaderHelperClass), "registerRebelClassLoader", "(Ljava/lang/ClassLoader;)V");

      Label tryStart = new Label();
      Label tryEnd = new Label();
      Label catchHandler = new Label();
      // Three catch-all ranges (null type) mirror a synchronized block: the reloadable path up to
      // its monitorexit, the fallback monitorexit, and the handler itself, so the lock held in
      // local 2 is released on any throwable.
      mv.visitTryCatchBlock(tryStart, tryEnd, catchHandler, null);
      Label tryEnd2 = new Label();
      Label fallbackEnd = new Label();
      mv.visitTryCatchBlock(tryEnd2, fallbackEnd, catchHandler, null);
      Label handlerEnd = new Label();
      mv.visitTryCatchBlock(catchHandler, handlerEnd, catchHandler, null);

      // synchronized (this) around the reloadable class lookup
      mv.visitVarInsn(25, 0);
      // dup keeps one copy of this for monitorenter while astore 2 saves the other, so every exit
      // path passes the same object to monitorexit.
      mv.visitInsn(89);
      mv.visitVarInsn(58, 2);
      mv.visitInsn(194);

      mv.visitLabel(tryStart);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(classLoaderHelperClass == null ? (classLoaderHelperClass = loadClass("com.talnolio.javarebel.ClassLoaderRegistry")) : classLoaderHelperClass), "isRebelClassLoader", "(Ljava/lang/ClassLoader;)Z");
      // ifeq: when this loader is not a registered rebel class loader, control skips to the
      // fallback, which releases the monitor and continues with the original body.
      mv.visitJumpInsn(153, tryEnd2);

      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(classLoaderHelperClass == null ? (classLoaderHelperClass = loadClass("com.talnolio.javarebel.ClassLoaderRegistry")) : classLoaderHelperClass), "getRebelClassLoader", "(Ljava/lang/ClassLoader;)" + DescriptorUtil.getDescriptorOf(runtimeFactoryClass == null ? (runtimeFactoryClass = loadClass("com.talnolio.javarebel.RebelLoader")) : runtimeFactoryClass));

      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(runtimeFactoryClass == null ? (runtimeFactoryClass = loadClass("com.talnolio.javarebel.RebelLoader")) : runtimeFactoryClass), "getRebelRuntime", "()" + DescriptorUtil.getDescriptorOf(rebelRuntimeClass == null ? (rebelRuntimeClass = loadClass("com.talnolio.javarebel.RebelContext")) : rebelRuntimeClass));

      mv.visitVarInsn(25, 1);
      // Calls getRebelClassLoader(this).getRebelRuntime().loadReloadableClass(name), with name
      // from parameter slot 1; the result goes to local 3.
      mv.visitMethodInsn(182, DescriptorUtil.getInternalName(rebelRuntimeClass == null ? (rebelRuntimeClass = loadClass("com.talnolio.javarebel.RebelContext")) : rebelRuntimeClass), "loadReloadableClass", "(Ljava/lang/String;)Ljava/lang/Class;");

      mv.visitVarInsn(58, 3);

      mv.visitVarInsn(25, 3);
      // A null result sends control to the fallback; otherwise the monitor is released and the
      // class is returned without running the original body.
      mv.visitJumpInsn(198, tryEnd2);
      mv.visitVarInsn(25, 3);
      mv.visitVarInsn(25, 2);
      mv.visitInsn(195);
      mv.visitLabel(tryEnd);
      mv.visitInsn(176);

      // Fallback: release the monitor, then jump past the handler into the untouched original
      // code.
      mv.visitLabel(tryEnd2);
      mv.visitVarInsn(25, 2);
      mv.visitInsn(195);
      mv.visitLabel(fallbackEnd);

      Label finished = new Label();
      mv.visitJumpInsn(167, finished);

      // Catch-all handler: with the throwable on the stack, release the monitor and rethrow it.
      mv.visitLabel(catchHandler);
      mv.visitVarInsn(25, 2);
      mv.visitInsn(195);
      mv.visitLabel(handlerEnd);
      mv.visitInsn(191);
      mv.visitLabel(finished);
    }

    // The integration object from getInstance is kept in local 3 and asked
    // isResourceReplaced(this, name); when true, its findResource(this, name) result is returned
    // at once, otherwise control reaches notReplaced and the original body runs.
    if ((this.name.equals("findResource")) && (this.desc.equals("(Ljava/lang/String;)Ljava/net/URL;")))
    {
      Label notReplaced = new Label();

      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory")) : integrationFactoryClass), "getInstance", "()" + DescriptorUtil.getDescriptorOf(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass));

      mv.visitVarInsn(58, 3);

      mv.visitVarInsn(25, 3);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass), "isResourceReplaced", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z");
      mv.visitJumpInsn(153, notReplaced);

      mv.visitVarInsn(25, 3);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass), "findResource", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/net/URL;");
      mv.visitInsn(176);
      mv.visitLabel(notReplaced);
    }
    // Same pattern as findResource for Enumeration results, preceded by registering this loader as
    // the findClass prefix does.
    if ((this.name.equals("findResources")) && (this.desc.equals("(Ljava/lang/String;)Ljava/util/Enumeration;")))
    {
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(classLoaderHelperClass == null ? (classLoaderHelperClass = loadClass("com.talnolio.javarebel.ClassLoaderRegistry")) : classLoaderHelperClass), "registerRebelClassLoader", "(Ljava/lang/ClassLoader;)V");

      Label notReplaced = new Label();
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory")) : integrationFactoryClass), "getInstance", "()" + DescriptorUtil.getDescriptorOf(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass));

      mv.visitVarInsn(58, 3);

      mv.visitVarInsn(25, 3);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass), "isResourceReplaced", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Z");
      mv.visitJumpInsn(153, notReplaced);

      mv.visitVarInsn(25, 3);
      mv.visitVarInsn(25, 0);
      mv.visitVarInsn(25, 1);
      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass), "findResources", "(Ljava/lang/ClassLoader;Ljava/lang/String;)Ljava/util/Enumeration;");
      mv.visitInsn(176);
      mv.visitLabel(notReplaced);
    }
  }

  public void visitInsn(int opcode)
  {
    // Before each void return of addURL(URL), reinitializeClassLoader(this) is called, so it runs
    // after the method's own code on every normal exit path.
    if ((opcode == 177) && (this.name.equals("addURL")) && (this.desc.equals("(Ljava/net/URL;)V")))
    {
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(integrationFactoryClass == null ? (integrationFactoryClass = loadClass("org.zeroturnaround.javarebel.IntegrationFactory")) : integrationFactoryClass), "getInstance", "()Lorg/zeroturnaround/javarebel/Integration;");
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(185, DescriptorUtil.getInternalName(integrationClass == null ? (integrationClass = loadClass("org.zeroturnaround.javarebel.Integration")) : integrationClass), "reinitializeClassLoader", "(Ljava/lang/ClassLoader;)V");
    } else if ((ProductInfo.isHideAgentClasspath()) && (opcode == 176) && (this.name.equals("getURLs")))
    {
      // Before each areturn of a method named getURLs, and only when isHideAgentClasspath holds,
      // the URL array on the stack and this are passed to transform, and its returned array is
      // what areturn then returns; the descriptor is not checked here.
      mv.visitVarInsn(25, 0);
      mv.visitMethodInsn(184, DescriptorUtil.getInternalName(transformerClass == null ? (transformerClass = loadClass("com.talnolio.javarebel.ClassPathRewriter")) : transformerClass), "transform", "([Ljava/net/URL;Ljava/lang/ClassLoader;)[Ljava/net/URL;");
    }

    // The original instruction is always forwarded after any injected calls.
    super.visitInsn(opcode);
  }

  /**
   * Class.forName resolves the name through the loader that defined this class; a
   * ClassNotFoundException is rethrown as NoClassDefFoundError, an unchecked Error.
   */
  static Class loadClass(String name)
  {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
