package com.talnolio.javarebel;

/**
 * A secret key's bytes.
 */
public class KeyMaterial {
  final byte[] key;

  public KeyMaterial(byte[] key) {
    this.key = key;
  }
}
