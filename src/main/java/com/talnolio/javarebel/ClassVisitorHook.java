package com.talnolio.javarebel;

/** The JVM opcodes and access flags (ASM's Opcodes). */
public interface ClassVisitorHook extends org.objectweb.asm.Opcodes {
}
