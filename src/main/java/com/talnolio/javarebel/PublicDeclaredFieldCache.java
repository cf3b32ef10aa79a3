/*
 * Looks up a class's own public fields by name; an unknown name yields null.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Map;

class PublicDeclaredFieldCache {
	private Map fieldsByName;
	public PublicDeclaredFieldCache(Map fieldsByName) {
		this.fieldsByName = fieldsByName;
	}
	public Field getFieldByName(String name) {
		return (Field)fieldsByName.get(name);
	}

}
