package com.talnolio.javarebel;

/**
 * Implemented by DefaultKeyTransformer, which fixes encrypt or decrypt at construction.
 */
public interface KeyTransformer {
    
  /**
   * Transform the input block of bytes.
   *
   * @param in the input bytes.
   *
   * @return the resulting byte array of the transformation.
   * @throws CipherException if bytes provided as input are invalid.
   */
  byte[] transform(byte[] in) throws CipherException;
  
  /**
   * Return the key bytes that will be used to transform the input of this cipher.
   * 
   * @return the key bytes
   */
  byte[] getKey();
  
}
