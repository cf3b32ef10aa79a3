/*
 * Derives a new ClassSink from the sink passed to build.
 */
package com.talnolio.javarebel;

public abstract interface ProcessorBuilder
{
  public abstract ClassSink build(ClassSink sink);
}
