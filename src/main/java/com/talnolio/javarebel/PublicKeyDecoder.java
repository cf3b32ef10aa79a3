package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Decodes an X.509-encoded (SubjectPublicKeyInfo) RSA public key.
 */
public class PublicKeyDecoder {

  /**
   * Returns a PublicKeyParams. An empty or malformed encoding gives an IOException.
   */
  public static Object decode(byte[] encoded) throws IOException {
    try {
      return new PublicKeyParams(java.security.KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded)));
    }
    catch (GeneralSecurityException e) {
      IOException ioe = new IOException("Cannot decode public key: " + e.getMessage());
      ioe.initCause(e);
      throw ioe;
    }
  }
}
