package com.talnolio.javarebel;

/** A position in a method's code. ClassByteReader creates these, so they reach ASM writers unchanged. */
public class Label extends org.objectweb.asm.Label {
}
