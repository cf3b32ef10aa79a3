package com.talnolio.javarebel;

/** A held-back local-variable entry (LocalVariableNamer): name, descriptor, generic signature. */
public class FieldInfo2 {
  public final String name;
  public final String desc;
  public final String signature;

  public FieldInfo2(String name, String desc, String signature) {
    this.name = name;
    this.desc = desc;
    this.signature = signature;
  }
}
