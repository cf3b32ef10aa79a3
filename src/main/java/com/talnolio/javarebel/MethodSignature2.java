package com.talnolio.javarebel;

import org.objectweb.asm.commons.Method;

/** A method's name and descriptor (ASM's commons Method) with DescriptorUtil as its type. */
public class MethodSignature2 {
  private final String name;
  private final String desc;

  public MethodSignature2(String name, String desc) {
    this.name = name;
    this.desc = desc;
  }

  /** "void <init>(String)", "Object get(String)": unqualified class names mean java.lang. */
  public static MethodSignature2 parse(String method) {
    Method m = Method.getMethod(method);
    return new MethodSignature2(m.getName(), m.getDescriptor());
  }

  public String getName() {
    return name;
  }

  public String getDescriptor() {
    return desc;
  }

  public DescriptorUtil[] getArgumentTypes() {
    return DescriptorUtil.getArgumentTypes(desc);
  }

  public DescriptorUtil getReturnType() {
    return DescriptorUtil.getReturnType(desc);
  }

  Method toAsm() {
    return new Method(name, desc);
  }

  public String toString() {
    return name + desc;
  }
}
