package com.talnolio.javarebel;

import java.security.SecureRandom;

/**
 * The random source and the key size in bits for a KeyGenerator.
 */
public class KeyGenerationParams {
  final SecureRandom random;
  final int strength;

  public KeyGenerationParams(SecureRandom random, int strength) {
    this.random = random;
    this.strength = strength;
  }
}
