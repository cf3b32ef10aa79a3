package com.talnolio.javarebel;

/**
 * Short hashes for file names.
 */
public class HashUtil {
  /**
   * The hex string of the text's hash code, e.g. for telling apart files made from different
   * paths.
   */
  public static String hash(String text) {
    return Integer.toHexString(text.hashCode());
  }
}
