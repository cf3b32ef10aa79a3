/*
 * Hashes and prints arrays, tolerating null, using the element scheme with multiplier 31.
 */
package com.talnolio.javarebel;

public class ArrayUtils {

	public static int hashArray(Object[] arr) {
		final int prime = 31;
		if (arr == null) return 0;

		int result = 1;
		for (int i = 0; i < arr.length; i++) {
			// Example: {"a"} gives 31*1 + 97 = 128. Null elements add 0, and overflow wraps.
			result = prime * result + ((arr[i] == null) ? 0 : arr[i].hashCode());
		}
		return result;
	}
	
	public static int hashBytes(byte[] b) {
		final int prime = 31;
		if (b == null) return 0;
		
		int result = 1;
		for (int i = 0; i < b.length; i++) {
			// Bytes are signed, so {-1} gives 31 - 1 = 30.
			result = prime * result + b[i];
		}
		return result;
	}

	
	public static String arrayToString(Object[] array) {
		if (array == null) {
			return "null";
		} else {
			int iMax = array.length - 1;
			// The empty guard keeps array[0] from being read below.
			if (iMax == -1) {
				return "[]";
			}
	
			StringBuffer b = new StringBuffer();
			b.append('[');
			for (int i = 0;; i++) {
				b.append(String.valueOf(array[i]));
				if (i == iMax) {
					return b.append(']').toString();
				}
				b.append(", ");
			}
		}
	}

}
