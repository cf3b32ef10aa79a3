/*
 * Forwards class events to a target listener on behalf of one watched class. Events are dropped
 * while any class in the dependency set is being reloaded. The watched class is held weakly, so
 * once it has been collected the target is no longer called.
 */
package org.zeroturnaround.javarebel.integration.generic;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Collection;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * Class change listener that will execute actual <code>target</code> for the watched class
 * unless one of the classes in the dependencies collection is being reloaded.
 */
public class DependencyClassEventListener implements ClassEventListener {
  /**
   * This is a weak reference so that the listener does not keep the watched class, or its loader,
   * reachable.
   */
  private final Reference klass;
  private final Collection dependencies;
  private final ClassEventListener target;

  public DependencyClassEventListener(Class reloadable, Collection dependencies, ClassEventListener target) {
    if (reloadable == null) throw new IllegalArgumentException("Class must be provided");
    // An empty dependency collection is rejected as well as null.
    if (dependencies == null || dependencies.isEmpty()) {
      throw new IllegalArgumentException("Dependencies must be provided");
    }
    if (target == null) throw new IllegalArgumentException("target listener must be provided");

    this.klass = new WeakReference(reloadable);
    this.dependencies = WeakUtil.createWeakHashSet(dependencies);
    this.target = target;
  }

  /**
   * The incoming class is used only to decide whether to skip the event. The target always
   * receives the watched class, with event type 2, whatever eventType arrived.
   */
  public void onClassEvent(int eventType, Class klass) {
    if (ReloaderUtil.isReloadingAnyClass(dependencies, klass)) return;
    Class ref = (Class)this.klass.get();
    if (ref == null) return;

    target.onClassEvent(2, ref);
  }

  /**
   * Reports the target's priority so that this wrapper is ordered as the target would be.
   */
  public int priority() {
    return target.priority();
  }

  public String toString() {
    return "MultiClassEventListener[" + target + "]";
  }
}
