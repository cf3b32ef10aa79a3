package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Generates the accessor of the current version of a class (ClassInfo.getVersionedClassName). It
 * implements the accessor interface (AccessorInterfaceGenerator) by calling the public static
 * methods of the versioned class (ClassInfo.getClassName, MethodRemapper). A method the current
 * version lacks has its flag method return false; the generic selectors throw
 * RebelContext.NO_SUCH_METHOD for an unknown key, and the proxy then falls back.
 */
public class AccessorGenerator {
  private static final Type OBJECT = Type.getObjectType("java/lang/Object");
  private static final Type NO_SUCH_METHOD_ERROR = Type.getObjectType("java/lang/NoSuchMethodError");
  private static final Type CONTEXT = Type.getObjectType("com/talnolio/javarebel/RebelContext");
  private static final Type RUNTIME_EXCEPTION = Type.getObjectType("com/talnolio/javarebel/RebelRuntimeException");

  public static byte[] generate(String internalName, ClassInfo classInfo) {
    ClassBytes declared = classInfo.getInitialClass();
    ClassBytes current = classInfo.getNewBytes();
    String accessorName = classInfo.getVersionedClassPath();
    Type versioned = Type.getObjectType(classInfo.getClassPath());
    Type owner = Type.getObjectType(internalName);

    ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
    // version 49: no stack map frames needed
    cw.visit(Opcodes.V1_5, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER | Opcodes.ACC_SYNTHETIC, accessorName, null,
      "java/lang/Object", new String[] { NameUtil.addIdMarker(internalName) });

    GeneratorAdapter init = new GeneratorAdapter(Opcodes.ACC_PUBLIC, Method.getMethod("void <init>()"), null, null, cw);
    init.loadThis();
    init.invokeConstructor(OBJECT, Method.getMethod("void <init>()"));
    init.returnValue();
    init.endMethod();

    // typed selectors, one per method of the interface
    for (Iterator i = declared.getMethods().iterator(); i.hasNext();) {
      MethodInfo m = (MethodInfo) i.next();
      if (!AccessorInterfaceGenerator.isSelectable(m))
        continue;
      MethodInfo selector = AccessorInterfaceGenerator.selectorOf(m, internalName);
      MethodInfo target = m.remap(internalName);
      MethodInfo now = current.getMethod(m.getName(), m.getDescriptor());
      boolean available = now != null && Modifier.isStatic(now.getAccess()) == Modifier.isStatic(m.getAccess())
        && !Modifier.isAbstract(now.getAccess());

      Method sm = new Method(selector.getName(), selector.getDescriptor());
      GeneratorAdapter mg = new GeneratorAdapter(Opcodes.ACC_PUBLIC, sm, null, null, cw);
      if (available) {
        mg.loadArgs();
        mg.invokeStatic(versioned, new Method(target.getName(), target.getDescriptor()));
      } else {
        mg.throwException(NO_SUCH_METHOD_ERROR, owner.getClassName() + "." + m.getName() + m.getDescriptor());
      }
      mg.returnValue();
      mg.endMethod();

      GeneratorAdapter has = new GeneratorAdapter(Opcodes.ACC_PUBLIC,
        new Method(NameUtil.makeHasName(selector.getName(), selector.getDescriptor()), "()Z"), null, null, cw);
      has.push(available);
      has.returnValue();
      has.endMethod();
    }

    // generic selectors, keyed by MemberPool.internKeyId(name, descriptor)
    List instance = new ArrayList();
    List statics = new ArrayList();
    for (Iterator i = current.getMethods().iterator(); i.hasNext();) {
      MethodInfo m = (MethodInfo) i.next();
      if (!AccessorInterfaceGenerator.isSelectable(m) || Modifier.isAbstract(m.getAccess()) || "<clinit>".equals(m.getName()))
        continue;
      (Modifier.isStatic(m.getAccess()) ? statics : instance).add(m);
    }
    selector(cw, "__jr_selector__", AccessorInterfaceGenerator.SELECTOR_DESC, instance, internalName, versioned, 1);
    selector(cw, "__jr_static_selector__", AccessorInterfaceGenerator.STATIC_SELECTOR_DESC, statics, internalName, versioned, -1);

    GeneratorAdapter clinit = new GeneratorAdapter(Opcodes.ACC_PUBLIC, Method.getMethod("void __rebel_clinit()"), null, null, cw);
    if (current.getMethod("<clinit>", "()V") != null)
      clinit.invokeStatic(versioned, Method.getMethod("void __rebel_clinit()"));
    clinit.returnValue();
    clinit.endMethod();

    cw.visitEnd();
    return cw.toByteArray();
  }

  /**
   * A switch over the keys of the methods; each case unpacks the argument array, calls the
   * versioned method and boxes its result. receiverArg is the argument that holds the receiver,
   * or -1 for static methods.
   */
  private static void selector(ClassWriter cw, String name, String desc, List methods, String internalName, Type versioned, int receiverArg) {
    GeneratorAdapter mg = new GeneratorAdapter(Opcodes.ACC_PUBLIC, new Method(name, desc), null, null, cw);
    int argsArg = receiverArg == -1 ? 1 : 2;
    int[] keys = new int[methods.size()];
    MethodInfo[] byKey = new MethodInfo[methods.size()];
    // lookupswitch keys must be sorted
    List sorted = new ArrayList(methods);
    java.util.Collections.sort(sorted, new java.util.Comparator() {
      public int compare(Object a, Object b) {
        return key((MethodInfo) a) < key((MethodInfo) b) ? -1 : (key((MethodInfo) a) == key((MethodInfo) b) ? 0 : 1);
      }
    });
    Label[] labels = new Label[sorted.size()];
    for (int i = 0; i < sorted.size(); i++) {
      byKey[i] = (MethodInfo) sorted.get(i);
      keys[i] = key(byKey[i]);
      labels[i] = new Label();
    }
    Label dflt = new Label();
    mg.loadArg(0);
    mg.visitLookupSwitchInsn(dflt, keys, labels);
    for (int i = 0; i < byKey.length; i++) {
      mg.visitLabel(labels[i]);
      MethodInfo target = byKey[i].remap(internalName);
      Method tm = new Method(target.getName(), target.getDescriptor());
      Type[] params = tm.getArgumentTypes();
      int first = 0;
      if (receiverArg != -1) {
        mg.loadArg(receiverArg);
        mg.checkCast(params[0]);
        first = 1;
      }
      for (int p = first; p < params.length; p++) {
        mg.loadArg(argsArg);
        mg.push(p - first);
        mg.arrayLoad(OBJECT);
        mg.unbox(params[p]);
      }
      mg.invokeStatic(versioned, tm);
      if (tm.getReturnType() == Type.VOID_TYPE)
        mg.visitInsn(Opcodes.ACONST_NULL);
      else
        mg.box(tm.getReturnType());
      mg.returnValue();
    }
    mg.visitLabel(dflt);
    mg.getStatic(CONTEXT, "NO_SUCH_METHOD", RUNTIME_EXCEPTION);
    mg.throwException();
    mg.endMethod();
  }

  private static int key(MethodInfo m) {
    return MemberPool.internKeyId(m.getName(), m.getDescriptor());
  }
}
