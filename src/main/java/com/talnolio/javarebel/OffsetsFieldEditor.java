/*
 * Rewrites each write to offsets so that, when __isProxyClass is true, a new int array one element
 * longer than the given one is stored instead. With 4 fields the stored array has length 5, which
 * makes the fields.length < offsets.length test that SerializationFieldProcessor inserts come out
 * true.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;

class OffsetsFieldEditor extends ExprEditor {

  OffsetsFieldEditor(SerializationFieldProcessor processor) {
    this.owner = processor;
  }

  public void edit(FieldAccess expr)
      throws CannotCompileException {
    if (expr.isWriter() && "offsets".equals(expr.getFieldName())) {
      expr.replace("{" +
                   "  if (__isProxyClass)" +
                   "    $proceed(new int[$1.length + 1]);" +
                   "  else" +
                   "    $proceed($1);" +
                   "}");
    }
  }

  private final SerializationFieldProcessor owner;
}
