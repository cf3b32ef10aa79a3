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
	 * The watched class is held weakly; once it is collected, events are ignored.
	 */
	private final Reference klass;
	private final Collection dependencies;
	private final ClassEventListener target;

	public DependencyClassEventListener(Class clazz, Collection deps,
			ClassEventListener target) {
		if (clazz == null)
			throw new IllegalArgumentException("Class must be provided");
		// An empty dependency collection is rejected as well as null.
		if (deps == null || deps.isEmpty())
			throw new IllegalArgumentException("Dependencies must be provided");
		if (target == null)
			throw new IllegalArgumentException("target listener must be provided");
		// Weak references keep this listener from holding the watched class or its dependencies in
		// memory.
		this.klass = new WeakReference(clazz);
		this.dependencies = WeakUtil.createWeakHashSet(deps);
		this.target = target;
	}

	@Override
	public void onClassEvent(int eventType, Class klass) {
		// Events that ReloaderUtil reports as a reload of any dependency are dropped.
		if (ReloaderUtil.isReloadingAnyClass(dependencies, klass)) {
			return;
		}
		Class target = (Class) this.klass.get();
		if (target == null) {
			return;
		}
		// The incoming event type and class are not forwarded; the target always receives type 2
		// and the watched class.
		this.target.onClassEvent(2, target);
	}

	@Override
	public int priority() {
		return target.priority();
	}

	public String toString() {
		return new StringBuffer().append("MultiClassEventListener[").append(
				target).append("]").toString();
	}
}
