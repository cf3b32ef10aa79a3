/*
 * Keeps the access, name and descriptor of a class initializer and, when accepted, has its
 * StaticInitInjector emit the static field assignments into the given chain with those values.
 */
package com.talnolio.javarebel;

class ClinitCallback
  implements Callback
{
  private final int access;
  private final String methodName;
  private final String methodDesc;
  private final StaticInitInjector injector;
  
  ClinitCallback(StaticInitInjector injector, int access, String methodName, String methodDesc)
  {
    this.injector = injector;
    this.access = access;
    this.methodName = methodName;
    this.methodDesc = methodDesc;
  }
  
  public void accept(ClassVisitorChain mw) { injector.emitStaticFieldInits(mw, access, methodName, methodDesc);
  }
}
