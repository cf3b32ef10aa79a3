package com.talnolio.javarebel;

/** A field declaration with its constant value (StaticInitInjector). */
public class FieldDefinition {
  public final int access;
  public final String name;
  public final String desc;
  public final String signature;
  public final Object value;

  public FieldDefinition(int access, String name, String desc, String signature, Object value) {
    this.access = access;
    this.name = name;
    this.desc = desc;
    this.signature = signature;
    this.value = value;
  }
}
