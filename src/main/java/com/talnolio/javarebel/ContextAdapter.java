package com.talnolio.javarebel;

/**
 * Applies the class renames of the runtime (classes renamed because their super class changed).
 */
public class ContextAdapter extends ClassFilterVisitor {

  public ContextAdapter(ClassSink cv, RebelContext context) {
    super(new RebelClassWriter(cv, context));
  }
}
