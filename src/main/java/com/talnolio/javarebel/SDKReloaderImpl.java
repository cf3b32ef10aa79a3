package com.talnolio.javarebel;

import java.lang.ref.Reference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;

/**
 * The SDK Reloader: reload checks and the load/reload listeners.
 */
public class SDKReloaderImpl implements Reloader {
  private static final ListenerRegistry loadListeners = new ListenerRegistry();
  private static final ListenerRegistry reloadListeners = new ListenerRegistry();
  /** Class to ListenerRegistry of the listeners for that class only. */
  private static final Map classReloadListeners = new WeakHashMap();
  private static int order;
  /** Classes reloaded while listeners were running on this thread, fired afterwards. */
  private static final ThreadLocal pending = new ThreadLocal();
  /** The class whose reload listeners run on this thread. */
  private static final ThreadLocal firing = new ThreadLocal();

  public boolean isReloadEnabled() {
    return DefaultVersion.reloadEnabled;
  }

  public boolean isReloadableClass(Class cls) {
    return ClassRegistry2.isReloadable(cls);
  }

  /**
   * True while the class's reload listeners run or wait to be fired on this thread.
   */
  public boolean isReloadingClass(Class cls) {
    List queue = (List) pending.get();
    return cls == firing.get() || queue != null && queue.contains(cls);
  }

  public boolean checkAndReload(Class cls) {
    return ClassRegistry2.isModifiedReloadable(cls);
  }

  public void forceCheck() {
    HeartbeatThread.counter++;
  }

  public void addReloadCheckListener(Class cls, ReloadCheckListener listener) {
    ClassRegistry2.addReloadCheckListener(cls, listener);
  }

  public void addClassLoadListener(ClassEventListener listener) {
    add(loadListeners, listener);
  }

  public void addClassReloadListener(ClassEventListener listener) {
    add(reloadListeners, listener);
  }

  public void addClassReloadListener(Reference listener) {
    add(reloadListeners, listener);
  }

  public void addClassReloadListener(Class type, ClassEventListener listener) {
    synchronized (classReloadListeners) {
      ListenerRegistry r = (ListenerRegistry) classReloadListeners.get(type);
      if (r == null) {
        r = new ListenerRegistry();
        classReloadListeners.put(type, r);
      }
      r.add(nextOrder(), listener);
    }
  }

  public void addClassReloadListener(Class[] types, ClassEventListener listener) {
    for (int i = 0; i < types.length; i++)
      addClassReloadListener(types[i], listener);
  }

  public void addDependencyReloadListener(Class type, Class[] dependencies, ClassEventListener listener) {
    addClassReloadListener(new DependencyClassEventListener(type, Arrays.asList(dependencies), listener));
  }

  public void addHierarchyReloadListener(final Class type, final ClassEventListener listener) {
    addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        if (type.isAssignableFrom(klass))
          listener.onClassEvent(eventType, klass);
      }
      public int priority() {
        return listener.priority();
      }
    });
  }

  public void removeClassLoadListener(ClassEventListener listener) {
    synchronized (loadListeners) {
      loadListeners.removeByKey(listener);
    }
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    synchronized (reloadListeners) {
      reloadListeners.removeByKey(listener);
    }
    synchronized (classReloadListeners) {
      for (Iterator i = classReloadListeners.values().iterator(); i.hasNext();)
        ((ListenerRegistry) i.next()).removeByKey(listener);
    }
  }

  public void removeClassReloadListener(Reference listener) {
    synchronized (reloadListeners) {
      reloadListeners.removeByKey(listener);
    }
  }

  /**
   * Runs the static initializer of the current version again.
   */
  public void reinitClass(Class toClass) {
    try {
      Method m;
      RebelState.enter();
      try {
        m = toClass.getDeclaredMethod("__rebel_clinit");
        m.setAccessible(true);
      }
      finally {
        RebelState.exit();
      }
      m.invoke(null);
    }
    catch (NoSuchMethodException e) {
      // not a managed class
    }
    catch (Throwable e) {
      RebelLog.echo("Failed to reinitialize class '" + toClass.getName() + "'");
      RebelLog.errorEcho(e);
    }
  }

  public void reinitOnReload(Class toClass) {
    addClassReloadListener(toClass, new NamedClassListener(this, toClass.getName()));
  }

  public void reinitOnReload(String className) {
    addClassReloadListener(new NamedClassListener(this, className));
  }

  private static void add(ListenerRegistry registry, Object listener) {
    synchronized (registry) {
      registry.add(nextOrder(), listener);
    }
  }

  /**
   * Entries of equal priority are told apart by their order, so each gets its own.
   */
  private static synchronized int nextOrder() {
    return order++;
  }

  public static ClassEventListener unwrapCELRef(Object o) {
    if (o instanceof Reference)
      return (ClassEventListener) ((Reference) o).get();
    return (ClassEventListener) o;
  }

  public static void fireLoadListeners(Class cls) {
    fire(loadListeners, ClassEventListener.EVENT_LOADED, cls);
  }

  /**
   * A class reloaded while listeners run on this thread is queued and fired when they are done.
   */
  public static void fireReloadListeners(Class cls) {
    List queue = (List) pending.get();
    if (queue != null) {
      queue.add(cls);
      return;
    }
    pending.set(new ArrayList());
    try {
      fireAll(cls);
    }
    finally {
      queue = (List) pending.get();
      pending.set(null);
      if (queue != null) {
        for (Iterator i = queue.iterator(); i.hasNext();)
          fireReloadListeners((Class) i.next());
      }
    }
  }

  /**
   * Fires the reloads queued so far on this thread.
   */
  public static void firePendingReloadListeners() {
    List queue = (List) pending.get();
    if (queue == null || queue.isEmpty())
      return;
    List classes = new ArrayList(queue);
    queue.clear();
    for (Iterator i = classes.iterator(); i.hasNext();)
      fireAll((Class) i.next());
  }

  private static void fireAll(Class cls) {
    ListenerRegistry own;
    synchronized (classReloadListeners) {
      own = (ListenerRegistry) classReloadListeners.get(cls);
    }
    Object outer = firing.get();
    firing.set(cls);
    try {
      if (own != null)
        fire(own, ClassEventListener.EVENT_RELOADED, cls);
      fire(reloadListeners, ClassEventListener.EVENT_RELOADED, cls);
    }
    finally {
      firing.set(outer);
    }
  }

  private static void fire(ListenerRegistry registry, int event, Class cls) {
    List entries;
    synchronized (registry) {
      entries = registry.getEntries();
    }
    for (Iterator i = entries.iterator(); i.hasNext();) {
      ListenerEntry entry = (ListenerEntry) i.next();
      ClassEventListener l = entry.getListener();
      if (l == null) {
        synchronized (registry) {
          registry.removeEntry(entry);
        }
        continue;
      }
      try {
        l.onClassEvent(event, cls);
      }
      catch (Throwable e) {
        RebelLog.echo("Class event listener " + l + " failed on '" + cls.getName() + "'");
        RebelLog.errorEcho(e);
      }
    }
  }

  public static Collection getReloadListenersForDebug(Class cls) {
    ListenerRegistry own;
    synchronized (classReloadListeners) {
      own = (ListenerRegistry) classReloadListeners.get(cls);
    }
    return own == null ? null : listeners(own);
  }

  public static Collection getGlobalReloadListenersForDebug() {
    return listeners(reloadListeners);
  }

  private static Collection listeners(ListenerRegistry registry) {
    List result = new ArrayList();
    synchronized (registry) {
      for (Iterator i = registry.getEntries().iterator(); i.hasNext();)
        result.add(((ListenerEntry) i.next()).getListener());
    }
    return result;
  }
}
