/*
 * Map key that identifies a field by declaring class, type and interned name value, letting
 * FieldAccess match reflected fields against loaded ones.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;

class FieldKey {
	private Integer nameHash;
	private Class declaringClass;
	private Class fieldType;
	public FieldKey(Field field) {
		declaringClass = field.getDeclaringClass();
		nameHash = NameHash.intern(field.getName());
		fieldType = field.getType();
	}
	/**
	 * Standard 31-based combination of the same three parts that equals compares.
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((nameHash == null) ? 0 : nameHash.hashCode());
		result = prime * result + ((declaringClass == null) ? 0 : declaringClass.hashCode());
		result = prime * result + ((fieldType == null) ? 0 : fieldType.hashCode());
		return result;
	}
	/**
	 * All three parts must match. For example, a field count of type int and one of type long in
	 * the same class are distinct keys.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final FieldKey other = (FieldKey) obj;
		if (nameHash == null) {
			if (other.nameHash != null)
				return false;
		} else if (!nameHash.equals(other.nameHash))
			return false;
		if (declaringClass == null) {
			if (other.declaringClass != null)
				return false;
		} else if (!declaringClass.equals(other.declaringClass))
			return false;
		if (fieldType == null) {
			if (other.fieldType != null)
				return false;
		} else if (!fieldType.equals(other.fieldType))
			return false;
		return true;
	}
}
