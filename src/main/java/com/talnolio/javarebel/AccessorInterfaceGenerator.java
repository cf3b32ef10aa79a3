package com.talnolio.javarebel;

import java.util.Iterator;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/**
 * Generates the accessor interface of a class (NameUtil.addIdMarker of its name), the type of the
 * proxy's __JR_ACCESSOR__. The proxy calls the current version of each of its methods through it:
 * a typed selector per method, with a flag method telling whether the current version has it,
 * and the generic selectors that take a MemberPool key.
 */
public class AccessorInterfaceGenerator {
  static final String SELECTOR_DESC = "(ILjava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;";
  static final String STATIC_SELECTOR_DESC = "(I[Ljava/lang/Object;)Ljava/lang/Object;";

  public static byte[] generate(ClassInfo classInfo) {
    ClassBytes declared = classInfo.getInitialClass();
    String className = declared.name;

    ClassWriter cw = new ClassWriter(0);
    // public abstract interface
    cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT | Opcodes.ACC_INTERFACE,
      NameUtil.addIdMarker(className), null, "java/lang/Object", null);

    abstractMethod(cw, "__jr_selector__", SELECTOR_DESC);
    abstractMethod(cw, "__jr_static_selector__", STATIC_SELECTOR_DESC);
    abstractMethod(cw, "__rebel_clinit", "()V");

    for (Iterator i = declared.getMethods().iterator(); i.hasNext();) {
      MethodInfo m = (MethodInfo) i.next();
      if (!isSelectable(m))
        continue;
      MethodInfo selector = selectorOf(m, className);
      abstractMethod(cw, selector.getName(), selector.getDescriptor());
      abstractMethod(cw, NameUtil.makeHasName(selector.getName(), selector.getDescriptor()), "()Z");
    }
    cw.visitEnd();
    return cw.toByteArray();
  }

  /**
   * Methods that get a typed selector: all but the generated ones.
   */
  static boolean isSelectable(MethodInfo m) {
    return !NameUtil.isReservedName(m.getName());
  }

  /**
   * The typed selector of a method: its versioned method (MethodRemapper). The static initializer,
   * renamed __rebel_clinit in the proxy, is selected as a static method of that name.
   */
  static MethodInfo selectorOf(MethodInfo m, String className) {
    if ("<clinit>".equals(m.getName()))
      return new MethodInfo(9, NameUtil.addRsSuffix("__rebel_clinit"), "()V");
    return m.remap(className);
  }

  private static void abstractMethod(ClassWriter cw, String name, String desc) {
    MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_ABSTRACT, name, desc, null, null);
    mv.visitEnd();
  }
}
