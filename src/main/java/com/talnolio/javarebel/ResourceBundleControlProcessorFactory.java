package com.talnolio.javarebel;

/**
 * The rewrite of java.util.ResourceBundle$Control (ResourceBundleClassVisitor).
 */
final class ResourceBundleControlProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return new ResourceBundleClassVisitor(sink);
  }
}
