/*
 * Captures the ClassInfo produced during instrumentation: redefine stores it in classInfo, and
 * processReloadableClass reads it after the transform to build a ReloadableClass.
 */
package com.talnolio.javarebel;

final class ClassInfoCollector implements RedefinableLoader {
  ClassInfo classInfo;
  private final RebelContext runtime;

  ClassInfoCollector(RebelContext runtime) {
    this.runtime = runtime;
  }
  
  public String getName() {
    return runtime.getName();
  }
  
  public ClassLoader getClassLoader() {
    return runtime.getClassLoader();
  }
  
  public void redefine(ClassBytes originalClass, ClassBytes script, boolean isModelChange) {
    classInfo = new ClassInfo(this, script, originalClass, isModelChange);
  }
}
