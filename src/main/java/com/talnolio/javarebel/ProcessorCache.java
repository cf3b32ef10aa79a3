package com.talnolio.javarebel;

/**
 * The shape of a JDK class being rewritten (its fields and methods), recorded by CachingVisitor
 * and read by the adapters of the same rewrite, e.g. whether it has an int field "modifiers".
 */
final class ProcessorCache extends ClassBytesWriter {
}
