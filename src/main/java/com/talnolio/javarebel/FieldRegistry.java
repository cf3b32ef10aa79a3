/*
 * Tracks the declared class's fields by name, in the order given. A visited field may take an
 * entry's place only when its static flag and descriptor match that entry, and it then keeps the
 * registered access flags. applyTo writes every held entry to a sink.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the state of reloadable fields.
 * 
 * @see FieldInfo
 */
class FieldRegistry {
  private Map fields = new LinkedHashMap();

  public FieldRegistry(Collection fields) {
    Iterator i = fields.iterator();
    while (i.hasNext()) {
      FieldInfo e = (FieldInfo) i.next();
      this.fields.put(e.getName(), new FieldEntry(e.getAccess(), e.getName(), e.getDescriptor(), null, null));
    }
  }

  FieldEntry addField(int access, String name, String desc, String signature, Object value) {
    FieldEntry fe = new FieldEntry(access, name, desc, signature, value);
    if (isCompatibleField(fe)) {
      fe.access = ((FieldEntry) fields.get(fe.name)).access;
      // Putting an existing key into a LinkedHashMap keeps that key's place, so the output order
      // stays the declared order.
      fields.put(fe.name, fe);
      return fe;
    }

    return null;
  }

  void applyTo(ClassSink sink) {
    Iterator i = fields.values().iterator();
    while (i.hasNext()) {
      FieldEntry fe = (FieldEntry) i.next();
      fe.applyTo(sink);
    }
  }

  private boolean isCompatibleField(FieldEntry fe) {
    FieldEntry field = (FieldEntry) fields.get(fe.name);
    if (field == null)
      return false;
    return Modifier.isStatic(fe.access) == Modifier.isStatic(field.access) && fe.descriptor.equals(field.descriptor);
  }
}
