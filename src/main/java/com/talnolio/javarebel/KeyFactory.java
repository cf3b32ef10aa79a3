/*
 * Makes KeyTransformers in encryption mode, either from given key bytes or from 192-bit key
 * material that KeyGenerator produces from a SecureRandom.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

public class KeyFactory {

  /**
   * Generate a random key.<br/>
   *
   * @see KeyTransformer
   * @return the randomly generated key
   */
  public static KeyTransformer generateKey() {
    return createKey(generateKeyBytes());
  }
  
  public static KeyTransformer createKey(byte[] key) {
    // Always passes true, so every transformer made here encrypts.
    return new DefaultKeyTransformer(key, true);
  }

  public static byte[] generateKeyBytes() {
    SecureRandom rnd = new SecureRandom();
    KeyGenerationParams params = new KeyGenerationParams(rnd, 192);
    KeyGenerator generator = new KeyGenerator();
    generator.init(params);
    return generator.generate();  
  }
  
}
