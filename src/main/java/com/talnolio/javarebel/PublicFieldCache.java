/*
 * Keeps public fields as a list for array output and indexes them by name for lookup.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class PublicFieldCache {
	private List fieldList;
	private Map fieldsByName = new HashMap();
	public PublicFieldCache(List fields) {
		fieldList = fields;
		Iterator iter = fieldList.iterator();
		while (iter.hasNext()) {
			Field fld = (Field) iter.next();
			// Only the first field seen for a name is indexed, so in interface-first order the
			// earliest class wins.
			if (!fieldsByName.containsKey(fld.getName()))
				fieldsByName.put(fld.getName(), fld);
		}
	}

	public Field[] getFieldArray() {
		return (Field[]) fieldList.toArray(new Field[fieldList.size()]);
	}
	
}
