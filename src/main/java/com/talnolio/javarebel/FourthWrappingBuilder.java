/*
 * Builder that wraps the next class sink in a new ResourceCacheClassAdapter.
 */
package com.talnolio.javarebel;

final class FourthWrappingBuilder implements ProcessorBuilder {

  public ClassSink build(ClassSink next) {
    return new ResourceCacheClassAdapter(next);
  }

}
