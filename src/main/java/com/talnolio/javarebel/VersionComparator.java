package com.talnolio.javarebel;

import java.util.Comparator;

/**
 * Compares versions (or any other simple string objects) such as
 * <tt>1.0.1</tt>
 * <tt>1.0.1p</tt>
 * <tt>1.0.1a</tt>
 * <tt>1.0.1a-1</tt>
 * <tt>1.0.1a-SNAPSHOT</tt>
 * <tt>1.0.1a-3-SNAPSHOT</tt>
 * <p>
 * Algorithm:
 * <li/> pad every number to three digits (eg. '.1.' to '.001.', '.10.' to '.010.', '.999.' to '.999.')
 * <li/> a version with a '-' qualifier sorts before the same version without one (eg. '1.01a-1' is less than '1.01a')
 * <li/> SNAPSHOT versions sort before the corresponding non-SNAPSHOT versions
 *
 */
public class VersionComparator implements Comparator {

  private final static VersionComparator instance = new VersionComparator();

  public static VersionComparator getInstance() {
    return instance;
  }

  private VersionComparator() {
  }

  /**
   * Both arguments must be Strings, or the cast fails.
   */
  public int compare(Object o1, Object o2) {
    String v1 = (String) o1;
    String v2 = (String) o2;
    String key1 = toSortKey(v1);
    String key2 = toSortKey(v2);
    return key1.compareTo(key2);
  }

  /**
   * The key has the form "main qualifier_snapshot". E.g. "1.0.1a-3-SNAPSHOT" becomes
   * "001.000.001a 0003_0" and "1.0.1a" becomes "001.000.001a 1_1". A '-' qualifier gets '0' and
   * none gets '1', so qualified versions sort first. The space sorts below '.', so a shorter
   * version sorts before a longer one that shares its prefix.
   */
  private static String toSortKey(String v) {
    boolean snapshot = v.endsWith("-SNAPSHOT");
    String mainVer = StringUtil.substringBefore(v, "-SNAPSHOT");
    String minorVer = StringUtil.substringAfter(mainVer, "-");
    mainVer = StringUtil.substringBefore(mainVer, "-");
    StringBuffer sort = new StringBuffer();
    sort.append(normalizeDigits(mainVer));
    sort.append(' ');
    if (minorVer != null) sort.append('0').append(normalizeDigits(minorVer));
    else sort.append('1');
    sort.append('_');
    sort.append(snapshot ? '0' : '1');
    return sort.toString();
  }

  /**
   * Each run of digits is padded separately and other characters are kept, e.g. "1.10a" becomes
   * "001.010a".
   */
  private static String normalizeDigits(String s) {
    StringBuffer normalized = new StringBuffer();
    StringBuffer digits = new StringBuffer();
    // pad every run of digits
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (Character.isDigit(c)) digits.append(c);
      else {
        if (digits.length() > 0) {
          normalized.append(padNumber(digits.toString()));
          digits.setLength(0);
        }
        normalized.append(c);
      }
    }
    if (digits.length() > 0) {
      normalized.append(padNumber(digits.toString()));
    }
    return normalized.toString();
  }

  private static String padNumber(String number) {
    return StringUtil.leftPad(number, 3, '0');
  }
}
