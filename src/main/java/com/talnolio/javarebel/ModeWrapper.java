package com.talnolio.javarebel;

/**
 * Cipher block chaining over a BlockCipherCore, with a zero initial vector.
 */
public class ModeWrapper {
  final BlockCipherCore core;

  public ModeWrapper(BlockCipherCore core) {
    this.core = core;
  }

  String getTransformation() {
    return core.getAlgorithm() + "/CBC";
  }
}
