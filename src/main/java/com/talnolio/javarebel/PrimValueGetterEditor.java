/*
 * Rewrites calls that read primitive field values. For a reloadable class with a versioned field,
 * the value is read by reflection and unboxed to the call's primitive type. Reads of keys or
 * readKeys move the __i counter, and the method name of each call picks the unboxing expression.
 * Calls with any other name stay as they are.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PrimValueGetterEditor extends ExprEditor {

  PrimValueGetterEditor(SerializationFieldProcessor processor) {
    this.owner = processor;
  }

  public void edit(FieldAccess expr)
      throws CannotCompileException {
    // __i starts at -1, so the first read of keys or readKeys makes it 0, the first entry of
    // fields.
    if ("keys".equals(expr.getFieldName()) || "readKeys".equals(expr.getFieldName())) {
      expr.replace("{" +
                   "  __i++;" +
                   "  $_ = $proceed();" +
                   "}");
    }
  }

  public void edit(MethodCall expr)
      throws CannotCompileException {
    try {
      // For example, getInt selects ((Integer) val).intValue(). Names outside these eight leave
      // get null, and the call is not rewritten.
      String get = null;
      if ("getBoolean".equals(expr.getMethodName()))
        get = "((Boolean) val).booleanValue()";
      else if ("getByte".equals(expr.getMethodName()))
        get = "((Byte) val).byteValue()";
      else if ("getChar".equals(expr.getMethodName()))
        get = "((Character) val).charValue()";
      else if ("getShort".equals(expr.getMethodName()))
        get = "((Short) val).shortValue()";
      else if ("getInt".equals(expr.getMethodName()))
        get = "((Integer) val).intValue()";
      else if ("getFloat".equals(expr.getMethodName()))
        get = "((Float) val).floatValue()";
      else if ("getLong".equals(expr.getMethodName()))
        get = "((Long) val).longValue()";
      else if ("getDouble".equals(expr.getMethodName()))
        get = "((Double) val).doubleValue()";

      if (get != null) {
        StringBuffer replacement = new StringBuffer();
        replacement.append("{");
        replacement.append("  boolean handled = false;");
        replacement.append("  if (__isReloadableClass) {");
        replacement.append("    Field rf = fields[__i].getField();");
        replacement.append("    if (rf != null && ").append((SerializationFieldProcessor.versionCheckClass == null ?
            SerializationFieldProcessor.versionCheckClass = Class.forName("com.talnolio.javarebel.FieldAccess") :
            SerializationFieldProcessor.versionCheckClass).getName()).append(".isVersioned(rf)) {");
        replacement.append("      rf.setAccessible(true);");
        // Field.get returns a primitive field's value boxed, for example an Integer for an int
        // field, which the chosen expression then casts and unboxes.
        replacement.append("      Object val = rf.get(__obj);");
        replacement.append("      $_ = ").append(get).append(";");
        replacement.append("      handled = true;");
        replacement.append("    }");
        replacement.append("  }");
        // The original read runs when the reflective path was not taken: a non-reloadable class, a
        // null rf or an unversioned field.
        replacement.append("  if (!handled) {");
        replacement.append("    $_ = $proceed($$);");
        replacement.append("  }");
        replacement.append("}");
        expr.replace(replacement.toString());
      }
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  private final SerializationFieldProcessor owner;
}
