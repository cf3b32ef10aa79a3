/*
 * Holds one class's field view as FieldAccess builds it: an array of all its fields, a
 * FieldKey-to-field map of loaded-version fields for later lookup, and a name index that keeps one
 * field per name.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class DeclaredFieldCache {
	private Field[] declaredFields;
	private Map fieldMap;
	private Map fieldsByName;
	public DeclaredFieldCache(Map fields, Map oldFields) {
		declaredFields = (Field[]) fields.values().toArray(new Field[fields.values().size()]);
		fieldMap = oldFields;
		fieldsByName = new LinkedHashMap();
		Iterator iter = fields.values().iterator();
		while (iter.hasNext()) {
			Field fld = (Field) iter.next();
			// When a name repeats, the later field replaces the stored one only if its type is
			// assignable to the stored type. For example, if Object is stored and String arrives,
			// String replaces it; if String is stored, Object is skipped.
			Field mainFld = (Field) fieldsByName.get(fld.getName());
			if ((mainFld != null) && !mainFld.getType().isAssignableFrom(fld.getType()))
				continue;
			fieldsByName.put(fld.getName(), fld);
		}
	}

	public Field[] getDeclaredFieldArray() {
		// Callers get a fresh array each time, so changing it cannot alter the cached one.
		Field[] result = new Field[declaredFields.length];
		System.arraycopy(declaredFields, 0, result, 0, declaredFields.length);
        return result;
	}
	public Map getFieldMap() {
		return fieldMap;
	}
	public Field getFieldByName(String name) {
		return (Field)fieldsByName.get(name);
	}
	
}
