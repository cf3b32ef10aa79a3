package com.talnolio.javarebel;

/**
 * The rewrite of java.net.URLClassLoader and of the JDK 9+ BuiltinClassLoader (ClassLoaderMethodVisitor).
 */
final class UrlClassLoaderProcessorFactory implements ProcessorBuilder {
  public ClassSink build(ClassSink sink) {
    return new ClassLoaderMethodVisitor(sink);
  }
}
