package com.talnolio.javarebel;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds field values by name. The primitive accessors store and return
 * a zero value for fields that have no value yet.
 */
public class JrFieldValues {

  /** Field values by name */
  private volatile Map fields;

  /** Use lazy getter for fields */
  private Map getFields() {
    if (fields == null) {
      fields = Collections.synchronizedMap(new HashMap());
    }
    return fields;
  }

  /**
   * Return the field's value
   *
   * @param name the name of the field
   * @return the object
   */
  public Object get(String name) {
    return getFields().get(name);
  }

  /**
   * Assign the object value for given field; a null value removes the field
   *
   * @param name the name of the field
   * @param value the value of the field
   */
  public void set(String name, Object value) {
    if (value != null) {
      getFields().put(name, value);
    } else {
      getFields().remove(name);
    }
  }

  /** Access method for double field */
  public double getDouble(String name) {
    Double val = (Double) getFields().get(name);
    if (val == null) {
      val = new Double(0.0d);
      getFields().put(name, val);
    }
    return val.doubleValue();
  }
  /** Access method for double field */
  public void setDouble(String name, double val) {
    getFields().put(name, new Double(val));
  }

  /** Access method for long field */
  public long getLong(String name) {
    Long val = (Long) getFields().get(name);
    if (val == null) {
      val = new Long(0L);
      getFields().put(name, val);
    }
    return val.longValue();
  }
  /** Access method for long field */
  public void setLong(String name, long val) {
    getFields().put(name, new Long(val));
  }

  /** Access method for boolean field */
  public boolean getBoolean(String name) {
    Boolean val = (Boolean) getFields().get(name);
    if (val == null) {
      val = Boolean.FALSE;
      getFields().put(name, val);
    }
    return val.booleanValue();
  }
  /** Access method for boolean field */
  public void setBoolean(String name, boolean val) {
    getFields().put(name, Boolean.valueOf(val));
  }

  /** Access method for char field */
  public char getChar(String name) {
    Character ch = (Character) getFields().get(name);
    if (ch == null) {
      ch = new Character('\u0000');
      getFields().put(name, ch);
    }
    return ch.charValue();
  }
  /** Access method for char field */
  public void setChar(String name, char ch) {
    getFields().put(name, new Character(ch));
  }

  /** Access method for int field */
  public int getInt(String name) {
    Integer val = (Integer) getFields().get(name);
    if (val == null) {
      val = new Integer(0);
      getFields().put(name, val);
    }
    return val.intValue();
  }
  /** Access method for int field */
  public void setInt(String name, int val) {
    getFields().put(name, new Integer(val));
  }

  /** Access method for byte field */
  public byte getByte(String name) {
    Byte val = (Byte) getFields().get(name);
    if (val == null) {
      val = new Byte((byte) 0);
      getFields().put(name, val);
    }
    return val.byteValue();
  }
  /** Access method for byte field */
  public void setByte(String name, byte val) {
    getFields().put(name, new Byte(val));
  }

  /** Access method for short field */
  public short getShort(String name) {
    Short val = (Short) getFields().get(name);
    if (val == null) {
      val = new Short((short) 0);
      getFields().put(name, val);
    }
    return val.shortValue();
  }
  /** Access method for short field */
  public void setShort(String name, short val) {
    getFields().put(name, new Short(val));
  }

  /** Access method for float field */
  public float getFloat(String name) {
    Float val = (Float) getFields().get(name);
    if (val == null) {
      val = new Float(0.0f);
      getFields().put(name, val);
    }
    return val.floatValue();
  }
  /** Access method for float field */
  public void setFloat(String name, float val) {
    getFields().put(name, new Float(val));
  }

}
