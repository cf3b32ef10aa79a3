package com.talnolio.javarebel;

/**
 * Receives the shape of a class recorded while its proxy is written.
 */
public interface RedefinableLoader extends LoaderDescriptor {
  public void redefine(ClassBytes originalClass, ClassBytes script, boolean isModelChange);
}
