package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Serialization descriptors of reloaded classes, built again by the rewritten
 * ObjectStreamClass.lookup after a reload instead of the JDK's cached ones.
 */
public class ObjectStreamClassCache {

  private static final Object RELOADED = new Object();

  private static final Map descriptors = Collections.synchronizedMap(new WeakHashMap());

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        descriptors.put(klass, RELOADED);
      }

      public int priority() {
        return Integer.MAX_VALUE;
      }
    });
  }

  /** The descriptor built since the last reload of the class, or null. */
  public static Object get(Class klass) {
    Object desc = descriptors.get(klass);
    if (desc instanceof WeakReference) {
      return ((WeakReference) desc).get();
    }
    return desc == RELOADED ? null : desc;
  }

  public static boolean isReloaded(Class klass) {
    return descriptors.containsKey(klass);
  }

  public static void put(Class klass, Object desc) {
    descriptors.put(klass, new WeakReference(desc));
  }
}
