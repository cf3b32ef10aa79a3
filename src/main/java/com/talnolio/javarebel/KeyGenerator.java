package com.talnolio.javarebel;

/**
 * Makes random secret key bytes for a BufferedCipher.
 */
public class KeyGenerator {
  private KeyGenerationParams params;

  public void init(KeyGenerationParams params) {
    this.params = params;
  }

  public byte[] generate() {
    byte[] key = new byte[params.strength / 8];
    params.random.nextBytes(key);
    return key;
  }
}
