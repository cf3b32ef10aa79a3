package org.zeroturnaround.javarebel.integration.util;

/**
 * Small helpers shared by the integrations.
 */
public class MiscUtil {

  /**
   * What Object.toString() gives when not overridden: class name, '@', identity hash in hex.
   */
  public static String identityToString(Object o) {
    if (o == null) return "null";
    return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
  }

  /**
   * A copy of the array with the class appended.
   */
  public static Class[] add(Class[] arr, Class c) {
    Class[] result = new Class[arr.length + 1];
    System.arraycopy(arr, 0, result, 0, arr.length);
    result[arr.length] = c;
    return result;
  }
}
