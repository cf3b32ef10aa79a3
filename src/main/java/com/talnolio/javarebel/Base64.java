package com.talnolio.javarebel;

/**
 * Base64 with the table helpers Base64OutputStream works with. Option bit 1 = encode, bit 8 = no
 * line breaks; the standard alphabet serves every option.
 */
public class Base64 {

  private static final byte[] ALPHABET =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();

  /** Decodabet value of white space. */
  private static final byte WHITE_SPACE = -5;
  /** Decodabet value of '='. */
  private static final byte EQUALS_SIGN = -1;
  private static final byte INVALID = -9;

  private static final byte[] DECODABET = new byte[128];

  static {
    for (int i = 0; i < DECODABET.length; i++) DECODABET[i] = INVALID;
    for (int i = 0; i < ALPHABET.length; i++) DECODABET[ALPHABET[i]] = (byte) i;
    DECODABET[' '] = DECODABET['\t'] = DECODABET['\n'] = DECODABET['\r'] = DECODABET['\f'] = WHITE_SPACE;
    DECODABET['='] = EQUALS_SIGN;
  }

  public static String encode(byte[] bytes) {
    return java.util.Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * White space in the text is skipped.
   */
  public static byte[] decode(String text) {
    return java.util.Base64.getMimeDecoder().decode(text);
  }

  public static byte[] getAlphabet(int options) {
    return ALPHABET;
  }

  public static byte[] getDecodabet(int options) {
    return DECODABET;
  }

  /**
   * Encodes the first numSigBytes (1 to 3) of three into the four bytes of b4, padded with '='.
   */
  public static byte[] encode3to4(byte[] b4, byte[] three, int numSigBytes, int options) {
    int n = ((three[0] & 0xff) << 16)
        | (numSigBytes > 1 ? (three[1] & 0xff) << 8 : 0)
        | (numSigBytes > 2 ? (three[2] & 0xff) : 0);
    b4[0] = ALPHABET[(n >>> 18) & 0x3f];
    b4[1] = ALPHABET[(n >>> 12) & 0x3f];
    b4[2] = numSigBytes > 1 ? ALPHABET[(n >>> 6) & 0x3f] : (byte) '=';
    b4[3] = numSigBytes > 2 ? ALPHABET[n & 0x3f] : (byte) '=';
    return b4;
  }

  /**
   * Decodes four characters at src[srcOff] into dst[dstOff]; returns the number of bytes written
   * (1 to 3, fewer where the group ends in '=').
   */
  public static int decode4to3(byte[] src, int srcOff, byte[] dst, int dstOff, int options) {
    int n = (DECODABET[src[srcOff]] << 18) | (DECODABET[src[srcOff + 1]] << 12);
    dst[dstOff] = (byte) (n >>> 16);
    if (src[srcOff + 2] == '=') return 1;
    n |= DECODABET[src[srcOff + 2]] << 6;
    dst[dstOff + 1] = (byte) (n >>> 8);
    if (src[srcOff + 3] == '=') return 2;
    n |= DECODABET[src[srcOff + 3]];
    dst[dstOff + 2] = (byte) n;
    return 3;
  }
}
