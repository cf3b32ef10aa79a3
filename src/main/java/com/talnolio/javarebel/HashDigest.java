package com.talnolio.javarebel;

/**
 * The digest a DigestSigner signs over (SHA-1).
 */
public class HashDigest {
  String getAlgorithm() {
    return "SHA1";
  }
}
