package com.talnolio.javarebel;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A block cipher mode with PKCS#5 padding that takes input in pieces (javax.crypto does the work).
 */
public class BufferedCipher {
  private final ModeWrapper mode;
  private final Cipher cipher;

  public BufferedCipher(ModeWrapper mode) {
    this.mode = mode;
    try {
      cipher = Cipher.getInstance(mode.getTransformation() + "/PKCS5Padding");
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public void init(boolean forEncryption, KeyMaterial key) {
    try {
      cipher.init(forEncryption ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
          new SecretKeySpec(key.key, mode.core.getAlgorithm()), new IvParameterSpec(new byte[cipher.getBlockSize()]));
    }
    catch (GeneralSecurityException e) {
      throw new IllegalArgumentException(e.toString());
    }
  }

  /**
   * Enough for process with this much input whatever the cipher still buffers, and for finish.
   */
  public int getOutputSize(int length) {
    return cipher.getOutputSize(length) + cipher.getBlockSize();
  }

  public int process(byte[] in, int inOff, int length, byte[] out, int outOff) {
    try {
      return cipher.update(in, inOff, length, out, outOff);
    }
    catch (GeneralSecurityException e) {
      throw new IllegalStateException(e.toString());
    }
  }

  public int finish(byte[] out, int outOff) throws CipherException {
    try {
      return cipher.doFinal(out, outOff);
    }
    catch (GeneralSecurityException e) {
      throw new CipherException(e.toString());
    }
  }
}
