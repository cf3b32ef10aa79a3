/*
 * Gives a byte array content-based equality and hashing, for example as a key in hash-based
 * collections.
 */
package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Arrays;

public class ByteArrayWrapper implements Serializable {

	private final byte[] bytes;

	public ByteArrayWrapper(byte[] bytes) {
		if (bytes == null) throw new IllegalArgumentException("bytes are required");
		// The array is stored as given, so changing it later changes hashCode and equals.
		this.bytes = bytes;
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ArrayUtils.hashBytes(bytes);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final ByteArrayWrapper other = (ByteArrayWrapper) obj;
		if (!Arrays.equals(bytes, other.bytes))
			return false;
		return true;
	}


}
