/*
 * Describes one field by name, type descriptor, declaring class and modifiers; since equality
 * ignores owner and access, a set keeps one entry per name-and-descriptor pair.
 */
package com.talnolio.javarebel;

public class FieldInfo3 {
	public final String name;
	public final String descriptor;
	public final Class owner;

	/**
	 * field modifiers
	 */
	public final int access;

	FieldInfo3(String name, String descriptor, Class owner, int access) {
		this.name = name;
		this.descriptor = descriptor;
		this.owner = owner;
		this.access = access;
	}

	public boolean equals(Object thatObj) {
		// equality only compares name and descriptor
		if (!(thatObj instanceof FieldInfo3)) {
			return false;
		}
		FieldInfo3 that = (FieldInfo3) thatObj;
		return this.name.equals(that.name) && this.descriptor.equals(that.descriptor);
	}

	public int hashCode() {
		// Uses the same two fields as equals, so equal instances hash alike.
		return this.name.hashCode() ^ this.descriptor.hashCode();
	}

}
