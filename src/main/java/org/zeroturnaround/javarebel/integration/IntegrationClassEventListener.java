/*
 * On every class event except type 0, clears cached reflective data about the class so that it is
 * rebuilt. It flushes the bean Introspector cache. For enums it clears the constant array and name
 * map that Class caches. It also removes the class from StandardBeanInfo's method-descriptor map
 * when that field exists. Failed reflective lookups are swallowed, so a private field missing on
 * another JDK only skips that step. Class objects used for reflection are resolved once and kept
 * in static fields.
 */
package org.zeroturnaround.javarebel.integration;

import java.beans.Introspector;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.javarebel.ClassEventListener;

public class IntegrationClassEventListener implements ClassEventListener {

  /**
   * Resolved once at class initialisation. It is null when StandardBeanInfo or its field is
   * absent, and that turns off the map cleanup below.
   */
  private static final Field standardBeanInfoCache = getStandardBeanInfoCache();

  public void onClassEvent(int eventType, Class type) {
    // Event type 0 is ignored; any other value triggers all the flushes below.
    if (eventType != 0) {
      Introspector.flushFromCaches(type);

      // 0x4000 is the enum modifier flag
      if ((type.getModifiers() & 0x4000) != 0) {
        try {
          Field enumConstantDirectory = (classType == null ? (classType = classForName("java.lang.Class")) : classType).getDeclaredField("enumConstantDirectory");
          enumConstantDirectory.setAccessible(true);
          // Nulling these private Class fields makes the next enum constant lookup rebuild them
          // from the current constants instead of returning stale values.
          enumConstantDirectory.set(type, null);

          Field enumConstants = (classType == null ? (classType = classForName("java.lang.Class")) : classType).getDeclaredField("enumConstants");
          enumConstants.setAccessible(true);
          enumConstants.set(type, null);
        } catch (NoSuchFieldException e) {
        } catch (IllegalAccessException e) {
        } catch (SecurityException e) {
        }
      }
      
      if (standardBeanInfoCache != null) {
        try {
          // Calls Map.remove reflectively on the field's value, read with a null receiver as for a
          // static field; any reflective failure is ignored.
          Method m = (mapType == null ? (mapType = classForName("java.util.Map")) : mapType).getDeclaredMethod("remove", objectType == null ? (objectType = classForName("java.lang.Object")) : objectType);
          m.invoke(standardBeanInfoCache.get(null), type);
        } catch (SecurityException e) {
        } catch (NoSuchMethodException e) {
        } catch (IllegalArgumentException e) {
        } catch (IllegalAccessException e) {
        } catch (InvocationTargetException e) {
        }
      }

    }
  }

  public int priority() {
    return 1011000;
  }

  private static Field getStandardBeanInfoCache() {
    try {
      Field f = Class.forName("java.beans.StandardBeanInfo").getDeclaredField("methodDescCache");
      f.setAccessible(true);
      return f;
    } catch (ClassNotFoundException e) {
    } catch (SecurityException e) {
    } catch (NoSuchFieldException e) {
    }
    
    return null;
  }

  /**
   * Lazily filled on first use, like objectType and mapType below, so each name is resolved
   * through Class.forName at most once per successful lookup.
   */
  static Class classType;
  /**
   * Turns ClassNotFoundException into NoClassDefFoundError with the original as cause, so callers
   * need not declare a checked exception.
   */
  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e) {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause((Throwable)e);
    }
  }

  static Class objectType;
  static Class mapType;
}
