package com.talnolio.javarebel;

import org.apache.commons.lang3.StringUtils;

/**
 * String helpers of Commons Lang under the name the callers use, plus the path helpers below.
 */
public class StringUtil extends StringUtils {

  /**
   * Removes the separator characters from both ends.
   */
  public static String trimSlashes(String str, String separators) {
    return strip(str, separators);
  }

  /**
   * The rest of path after the prefix parent, e.g. "/a/b/" under "/a/" or "/a" gives "b/".
   */
  public static String relativeTo(String path, String parent) {
    return removeStart(removeStart(path, parent), "/");
  }

  public static String removeSuffix(String str, String suffix) {
    return removeEnd(str, suffix);
  }

  /**
   * Each line with the prefix in front.
   */
  public static String[] formatLines(String[] lines, String prefix) {
    String[] result = new String[lines.length];
    for (int i = 0; i < lines.length; i++) {
      result[i] = prefix + lines[i];
    }
    return result;
  }
}
