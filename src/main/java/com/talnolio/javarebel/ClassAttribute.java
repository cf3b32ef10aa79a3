package com.talnolio.javarebel;

/** A class-file attribute the project does not handle; carried through unchanged. */
public class ClassAttribute {
  final org.objectweb.asm.Attribute asm;

  ClassAttribute(org.objectweb.asm.Attribute asm) {
    this.asm = asm;
  }
}
