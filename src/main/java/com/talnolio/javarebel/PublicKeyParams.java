package com.talnolio.javarebel;

import java.security.PublicKey;

/**
 * A public key decoded by PublicKeyDecoder.
 */
public class PublicKeyParams {
  private final PublicKey key;

  public PublicKeyParams(PublicKey key) {
    this.key = key;
  }

  public PublicKey getKey() {
    return key;
  }
}
