/*
 * Base for configured resource items that stores include and exclude patterns and builds one
 * PathFilter from them. Subclasses read that filter through the protected field. Empty arrays are
 * turned into null before anything is stored, so null and empty input give the same filter,
 * string, hash and equality.
 */
package com.talnolio.javarebel.support.resource.conf.resource;

import com.talnolio.javarebel.ArrayUtils;
import com.talnolio.javarebel.IncludeExcludeFilter;
import com.talnolio.javarebel.PathFilter;

import java.util.Arrays;

public abstract class ItemConf {

	private final String[] includes;
	private final String[] excludes;
	
	protected final PathFilter pattern;
	
	public ItemConf(String[] includes, String[] excludes) {
		// For example, new String[0] and null both end up as null here, so configurations built
		// from either compare equal.
		if (includes != null && includes.length == 0) {
			includes = null;
		}
		if (excludes != null && excludes.length == 0) {
			excludes = null;
		}

		this.includes = includes;
		this.excludes = excludes;
		// The filter is built from the normalized arrays, so each side is either null or holds at
		// least one pattern.
		this.pattern = IncludeExcludeFilter.create(includes, excludes);
	}
	
	public String toString() {
		StringBuffer buf = new StringBuffer();
		if (includes != null) {
			buf.append(" includes=");
			buf.append(Arrays.asList(includes));
		}
		if (excludes != null) {
			buf.append(" excludes=");
			buf.append(Arrays.asList(excludes));
		}
		return buf.toString();
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Both arrays are hashed, matching the two array comparisons in equals.
		result = prime * result + ArrayUtils.hashArray(excludes);
		result = prime * result + ArrayUtils.hashArray(includes);
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		ItemConf other = (ItemConf) obj;
		if (!Arrays.equals(excludes, other.excludes)) return false;
		if (!Arrays.equals(includes, other.includes)) return false;
		return true;
	}
}
