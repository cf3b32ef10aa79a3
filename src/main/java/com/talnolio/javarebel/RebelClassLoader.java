package com.talnolio.javarebel;

/**
 * A loader of its own for the generated classes of one class, delegating to the class's loader.
 */
public class RebelClassLoader extends ClassLoader {
  public RebelClassLoader(ClassLoader parent) {
    super(parent);
  }
}
