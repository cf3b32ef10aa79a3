package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Weakly held sets and listeners, so registrations never keep classes or loaders alive.
 */
public class WeakUtil {

  public static Set createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap());
  }

  public static Set createWeakHashSet(Collection c) {
    Set result = createWeakHashSet();
    result.addAll(c);
    return result;
  }

  /**
   * Keeps value reachable for as long as klass is, without keeping klass reachable, even where
   * value refers to klass.
   */
  public static void keepWhileReachable(Class klass, Object value) {
    ((Collection) HELD.get(klass)).add(value);
  }

  private static final ClassValue HELD = new ClassValue() {
    protected Object computeValue(Class type) {
      return Collections.synchronizedList(new ArrayList());
    }
  };

  /**
   * A listener that forwards to the target while the target is reachable elsewhere.
   */
  public static ClassEventListener weakCEL(ClassEventListener target) {
    return new WeakClassEventListener(target);
  }

  private static class WeakClassEventListener implements ClassEventListener {
    private final WeakReference target;
    private final int priority;

    WeakClassEventListener(ClassEventListener target) {
      this.target = new WeakReference(target);
      this.priority = target.priority();
    }

    public void onClassEvent(int eventType, Class klass) {
      ClassEventListener t = (ClassEventListener) target.get();
      if (t != null) t.onClassEvent(eventType, klass);
    }

    public int priority() {
      return priority;
    }
  }
}
