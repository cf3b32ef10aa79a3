package org.zeroturnaround.javarebel.integration.jboss5;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;

class BaseClassLoaderCBP$1 extends ExprEditor {
  BaseClassLoaderCBP$1(BaseClassLoaderCBP processor) {
  }

  /**
   * Every HashSet created in the edited method becomes a LinkedHashSet, which preserves insertion
   * order.
   */
  public void edit(NewExpr e) throws CannotCompileException {
    if ("java.util.HashSet".equals(e.getClassName()))
      e.replace("$_ = new java.util.LinkedHashSet();");
  }
}
