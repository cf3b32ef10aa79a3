/*
 * Rewrites calls that write primitive field values. For a reloadable class with a versioned field,
 * the third call argument is boxed and stored on __obj through Field.set. Reads of keys or
 * writeKeys advance the __i counter that selects the current entry of fields. Both set and put
 * spellings of each type are recognised; any other call is left unchanged.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class PrimValueSetterEditor extends ExprEditor {

  PrimValueSetterEditor(SerializationFieldProcessor processor) {
    this.owner = processor;
  }

  public void edit(FieldAccess expr)
      throws CannotCompileException {
    // The counter moves on every read of either key array, so the first read after __i is set to
    // -1 gives index 0.
    if ("keys".equals(expr.getFieldName()) || "writeKeys".equals(expr.getFieldName())) {
      expr.replace("{" +
                   "  __i++;" +
                   "  $_ = $proceed();" +
                   "}");
    }
  }

  public void edit(MethodCall expr)
      throws CannotCompileException {
    try {
      String create = null;
      // Both spellings map to the same wrapper constructor; setLong and putLong both give new
      // Long. Any other name leaves create null and skips the rewrite.
      if ("setBoolean".equals(expr.getMethodName()) || "putBoolean".equals(expr.getMethodName()))
        create = "new Boolean";
      else if ("setByte".equals(expr.getMethodName()) || "putByte".equals(expr.getMethodName()))
        create = "new Byte";
      else if ("setChar".equals(expr.getMethodName()) || "putChar".equals(expr.getMethodName()))
        create = "new Character";
      else if ("setShort".equals(expr.getMethodName()) || "putShort".equals(expr.getMethodName()))
        create = "new Short";
      else if ("setInt".equals(expr.getMethodName()) || "putInt".equals(expr.getMethodName()))
        create = "new Integer";
      else if ("setFloat".equals(expr.getMethodName()) || "putFloat".equals(expr.getMethodName()))
        create = "new Float";
      else if ("setLong".equals(expr.getMethodName()) || "putLong".equals(expr.getMethodName()))
        create = "new Long";
      else if ("setDouble".equals(expr.getMethodName()) || "putDouble".equals(expr.getMethodName()))
        create = "new Double";

      if (create != null) {
        StringBuffer replacement = new StringBuffer();
        replacement.append("{");
        replacement.append("  boolean handled = false;");
        replacement.append("  if (__isReloadableClass) {");
        replacement.append("    Field rf = fields[__i].getField();");
        replacement.append("    if (rf != null && ").append((SerializationFieldProcessor.versionCheckClass == null ?
            SerializationFieldProcessor.versionCheckClass = Class.forName("com.talnolio.javarebel.FieldAccess") :
            SerializationFieldProcessor.versionCheckClass).getName()).append(".isVersioned(rf)) {");
        replacement.append("      rf.setAccessible(true);");
        // The primitive value in $3 is boxed with the chosen constructor, for example new
        // Integer($3), because Field.set takes an Object and unwraps it into the primitive field.
        replacement.append("      Object val = ").append(create).append("($3);");
        replacement.append("      rf.set(__obj, val);");
        replacement.append("      handled = true;");
        replacement.append("    }");
        replacement.append("  }");
        // When not handled, the original write runs with all its arguments.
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
