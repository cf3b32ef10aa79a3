package com.talnolio.javarebel;

import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * RSA signature (PKCS#1 v1.5) over a HashDigest. Only verification is supported.
 */
public class DigestSigner {
  private final Signature signature;

  public DigestSigner(HashDigest digest) {
    try {
      signature = Signature.getInstance(digest.getAlgorithm() + "withRSA");
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public void init(boolean forSigning, PublicKeyParams key) {
    if (forSigning)
      throw new IllegalArgumentException("Signing is not supported");
    try {
      signature.initVerify(key.getKey());
    }
    catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  public void update(byte[] in, int off, int len) {
    try {
      signature.update(in, off, len);
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  /**
   * False for a signature that does not match or cannot be read.
   */
  public boolean verifySignature(byte[] sig) {
    try {
      return signature.verify(sig);
    }
    catch (GeneralSecurityException e) {
      return false;
    }
  }
}
