/*
 * Rewrites, through Javassist, the reads of object field values so that a reloadable class with a
 * versioned field is read reflectively from __obj. A counter driven by reads of the key arrays
 * tracks the current entry of fields. The locals __i, __obj and __isReloadableClass, and the
 * fields array, must be in scope in the instrumented method; SerializationFieldProcessor declares
 * the locals and initialises them before instrumenting.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;

class ObjValueGetterEditor extends ExprEditor {

  ObjValueGetterEditor(SerializationFieldProcessor processor) {
    this.owner = processor;
  }

  public void edit(FieldAccess expr)
      throws CannotCompileException {
    // Each read of keys or readKeys advances __i before the value is produced.
    // SerializationFieldProcessor starts __i at numPrimFields - 1, so with 3 primitive fields the
    // first read makes __i 3 and fields[3] is consulted.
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
      // Only getObject (getReference on 17) is intercepted, and the reflected value is returned as
      // is, with no unboxing.
      if ("getObject".equals(expr.getMethodName()) || "getReference".equals(expr.getMethodName())) {
        StringBuffer replacement = new StringBuffer();
        replacement.append("{");
        replacement.append("  boolean handled = false;");
        replacement.append("  if (__isReloadableClass) {");
        replacement.append("    Field rf = fields[__i].getField();");
        // The name of the version-check class is written into the generated source. The class is
        // loaded once and cached in SerializationFieldProcessor.versionCheckClass.
        replacement.append("    if (rf != null && ").append((SerializationFieldProcessor.versionCheckClass == null ?
            SerializationFieldProcessor.versionCheckClass = Class.forName("com.talnolio.javarebel.FieldAccess") :
            SerializationFieldProcessor.versionCheckClass).getName()).append(".isVersioned(rf)) {");
        replacement.append("      rf.setAccessible(true);");
        replacement.append("      $_ = rf.get(__obj);");
        replacement.append("      handled = true;");
        replacement.append("    }");
        replacement.append("  }");
        // handled stays false for a non-reloadable class, a null rf or an unversioned field, so
        // the original call runs with its original arguments ($$).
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
