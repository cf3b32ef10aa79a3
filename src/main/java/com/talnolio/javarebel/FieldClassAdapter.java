/*
 * Filters the methods of java.lang.reflect.Field while they are visited. toString, hashCode and
 * equals get new bodies that forward this, and for equals the argument, to static methods of
 * FieldAccess. Every other method is wrapped in a FieldMethodAdapter, which receives the same
 * fieldLookup so it can check for a modifiers field.
 */
package com.talnolio.javarebel;

/**
 * Rewrites the following methods of <code>java.lang.reflect.Field</code>.
 * <ul>
 * <li>Overrides:
 * # {@link java.lang.reflect.Field#toString()}
 * # {@link java.lang.reflect.Field#hashCode()}
 * # {@link java.lang.reflect.Field#equals(Object)}
 * </li>
 * <li>Other:
 * # {@link java.lang.reflect.Field#set(Object, Object)}
 * # {@link java.lang.reflect.Field#setBoolean(Object, boolean)}
 * # {@link java.lang.reflect.Field#setByte(Object, byte)}
 * # {@link java.lang.reflect.Field#setShort(Object, short)}
 * # {@link java.lang.reflect.Field#setInt(Object, int)}
 * # {@link java.lang.reflect.Field#setLong(Object, long)}
 * # {@link java.lang.reflect.Field#setFloat(Object, float)}
 * # {@link java.lang.reflect.Field#setDouble(Object, double)}
 * # {@link java.lang.reflect.Field#setChar(Object, char)}
 * # {@link java.lang.reflect.Field#get(Object)}
 * # {@link java.lang.reflect.Field#getBoolean(Object)}
 * # {@link java.lang.reflect.Field#getByte(Object)}
 * # {@link java.lang.reflect.Field#getChar(Object)}
 * # {@link java.lang.reflect.Field#getShort(Object)}
 * # {@link java.lang.reflect.Field#getInt(Object)}
 * # {@link java.lang.reflect.Field#getLong(Object)}
 * # {@link java.lang.reflect.Field#getFloat(Object)}
 * # {@link java.lang.reflect.Field#getDouble(Object)}
 * # {@link java.lang.reflect.Field#getAnnotation(Class)}
 * # {@link java.lang.reflect.Field#getDeclaredAnnotations()}
 * # {@link java.lang.reflect.Field#getGenericType()}
 * # {@link java.lang.reflect.Field#getModifiers()}
 * </li>
 * </ul>
 *
 */
public class FieldClassAdapter extends ClassFilterVisitor implements ClassVisitorHook {
  /**
   * Describes the Field class being rewritten; passed unchanged to each FieldMethodAdapter.
   */
  private final ClassBytesWriter fieldLookup;

  /**
   * FieldAccess resolved by loadClass on first use and shared by all instances.
   */
  static Class fieldHelperClass;

  public FieldClassAdapter(ClassSink classVisitor, ClassBytesWriter fieldLookup) {
    super(classVisitor);
    this.fieldLookup = fieldLookup;
  }

  /**
   * Obtains the downstream visitor first. It then either writes a complete replacement body into
   * that visitor and returns null instead of a visitor, or returns it wrapped. A match needs both
   * name and descriptor, so an overload such as equals with another parameter type goes to the
   * wrapper.
   */
  public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    ClassVisitorChain methodAdapter = super.visitMethod(access, name, desc, signature, exceptions);

    if (name.equals("toString") && desc.equals("()Ljava/lang/String;")) {
      // The replacement body is ALOAD 0, a static call to FieldAccess.toString and ARETURN (176);
      // visitMaxs and visitEnd close the method at once, because nothing from the original body
      // follows.
      methodAdapter.visitCode();
      methodAdapter.visitVarInsn(25, 0);
      methodAdapter.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "toString", "(Ljava/lang/reflect/Field;)Ljava/lang/String;");
      methodAdapter.visitInsn(176);
      methodAdapter.visitMaxs(0, 0);
      methodAdapter.visitEnd();
      // Returning null means the original code is not passed on to the visitor that already holds
      // the new body.
      methodAdapter = null;
    } else if (name.equals("hashCode") && desc.equals("()I")) {
      methodAdapter.visitCode();
      methodAdapter.visitVarInsn(25, 0);
      methodAdapter.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "hashCode", "(Ljava/lang/reflect/Field;)I");
      // IRETURN (172) because hashCode returns an int.
      methodAdapter.visitInsn(172);
      methodAdapter.visitMaxs(0, 0);
      methodAdapter.visitEnd();
      methodAdapter = null;
    } else if (name.equals("equals") && desc.equals("(Ljava/lang/Object;)Z")) {
      methodAdapter.visitCode();
      // Loads this and the compared object; the helper's boolean travels as an int, so IRETURN
      // ends the method.
      methodAdapter.visitVarInsn(25, 0);
      methodAdapter.visitVarInsn(25, 1);
      methodAdapter.visitMethodInsn(
          184,
          DescriptorUtil.getInternalName(fieldHelperClass != null ? fieldHelperClass : (fieldHelperClass = loadClass("com.talnolio.javarebel.FieldAccess"))),
          "equals", "(Ljava/lang/reflect/Field;Ljava/lang/Object;)Z");
      methodAdapter.visitInsn(172);
      methodAdapter.visitMaxs(0, 0);
      methodAdapter.visitEnd();
      methodAdapter = null;
    } else {
      // Every other method goes through FieldMethodAdapter, including get, set and getModifiers;
      // that adapter decides per method whether to change anything.
      methodAdapter = new FieldMethodAdapter(methodAdapter, access, name, desc, fieldLookup);
    }

    return methodAdapter;
  }

  /**
   * Turns the checked ClassNotFoundException into a NoClassDefFoundError, so the lazy cache
   * expression above can call it inline.
   */
  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
