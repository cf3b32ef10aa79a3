package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * The modifiers that the rewritten Class, Field and Constructor report. Their modifiers field keeps
 * the Java modifiers in the low 16 bits and, above them, the generation they were computed in; a
 * value from an older generation (or straight from the JVM, generation 0) is computed again from
 * the current version of the class.
 */
public class ModifierHelper {
  /** The current generation, moved on by every reload. */
  public static volatile int modifiers = 1;

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        modifiers++;
      }

      public int priority() {
        return Integer.MAX_VALUE;
      }
    });
  }

  public static boolean modifersNeedUpdate(int stored) {
    return (stored >>> 16) != (modifiers & 0xFFFF);
  }

  public static int getRealModifiers(int stored) {
    return stored & 0xFFFF;
  }

  private static int stamp(int real) {
    return (real & 0xFFFF) | ((modifiers & 0xFFFF) << 16);
  }

  public static int getRebelModifiers(int stored, Class klass) {
    int rebel = ReflectionHelper.getRebelModifiers(klass);
    return stamp(rebel == -1 ? stored : rebel);
  }

  public static int getRebelModifiers(int stored, Field field) {
    try {
      return stamp(FieldAccess.getModifiers(getRealModifiers(stored), field));
    }
    catch (ClassNotFoundException e) {
      return stamp(stored);
    }
  }

  public static int getRebelModifiers(int stored, Constructor constructor) {
    try {
      return stamp(ConstructorCacheRegistry.getModifiers(getRealModifiers(stored), constructor));
    }
    catch (ClassNotFoundException e) {
      return stamp(stored);
    }
  }
}
