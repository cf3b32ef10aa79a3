package com.talnolio.javarebel;

/**
 * The block cipher engine: triple DES (the 192-bit keys of KeyFactory).
 */
public class BlockCipherCore {
  String getAlgorithm() {
    return "DESede";
  }
}
