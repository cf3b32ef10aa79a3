/*
 * Rewrites the writes of object field values so that, for a reloadable class with a versioned
 * field, the value is stored through Field.set on __obj instead of the original call. Reads of
 * keys or writeKeys advance the shared __i counter that selects the current entry of fields. All
 * other calls are left as they are.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ObjValueSetterEditor extends ExprEditor {

  ObjValueSetterEditor(SerializationFieldProcessor processor) {
    this.owner = processor;
  }

  public void edit(FieldAccess expr)
      throws CannotCompileException {
    // With numPrimFields 2, __i starts at 1 and the first read of keys or writeKeys makes it 2,
    // which is the first entry after the primitive ones.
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
      // setObject, putObject and putReference (17) are matched by name. The third argument of the call is the
      // value and goes to Field.set unchanged, with no boxing.
      if ("setObject".equals(expr.getMethodName()) || "putObject".equals(expr.getMethodName())
          || "putReference".equals(expr.getMethodName())) {
        StringBuffer replacement = new StringBuffer();
        replacement.append("{");
        replacement.append("  boolean handled = false;");
        replacement.append("  if (__isReloadableClass) {");
        replacement.append("    Field rf = fields[__i].getField();");
        // A null rf, meaning an entry with no reflective Field, skips the reflective path and
        // falls through to the original call.
        replacement.append("    if (rf != null && ").append((SerializationFieldProcessor.versionCheckClass == null ?
            SerializationFieldProcessor.versionCheckClass = Class.forName("com.talnolio.javarebel.FieldAccess") :
            SerializationFieldProcessor.versionCheckClass).getName()).append(".isVersioned(rf)) {");
        // setAccessible(true) lets the following Field.set reach private fields of the instance.
        replacement.append("      rf.setAccessible(true);");
        replacement.append("      rf.set(__obj, $3);");
        replacement.append("      handled = true;");
        replacement.append("    }");
        replacement.append("  }");
        // When the class is not reloadable or the field is not versioned, the original write
        // proceeds with all its arguments.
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
