package com.talnolio.javarebel;

import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.ReloadCheckListener;

public abstract class ClassRegistry2 {  
 
  /**
   * Looks up by internal name, e.g. "a.b.C" becomes "a/b/C". Returns null when the class's loader
   * has no rebel runtime.
   */
  public static ClassInfo getReloadableClass(Class cl) {
    RebelContext c = getRuntimeOf(cl);
    if (c == null) return null;
    return c.getClassInfoNamed(cl.getName().replace('.','/'));
  }
  
  /**
   * Accepts a dotted or an internal name, since dots are turned into slashes before the lookup.
   */
  public static ClassInfo getReloadableClassByName(ClassLoader loader, String name) {
    RebelContext c = getRuntime(loader);
    if (c == null) return null;
    return c.getClassInfoNamed(name.replace('.','/'));
  }

  public static boolean isReloadableByName(ClassLoader loader, String cl) {
    return getReloadableClassByName(loader, cl) != null;
  }

  public static boolean isReloadable(Class cl) {
    return getReloadableClass(cl) != null;
  }
  
  /**
   * Every element must be a Class, or the cast fails. An empty collection gives false.
   */
  public static boolean anyReloadable(Collection classes) {
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Class c = (Class) it.next();
      if (isReloadable(c)) return true;
    }
    return false;
  }
 
  public static RebelContext getRuntime(ClassLoader cl) {
    RebelLoader rloader = ClassLoaderRegistry.getRebelClassLoader(cl);
    if (rloader == null) return null;
    return rloader.getRebelRuntime();
  }

  public static RebelContext getRuntimeOf(Class cl) {
    RebelLoader rloader = ClassLoaderRegistry.getRebelClassLoader(cl.getClassLoader());
    if (rloader == null) return null;
    return rloader.getRebelRuntime();
  }
  
  /**
   * A runtime alone is not enough; the class must also have a class manager in it.
   */
  public static RebelContext getRuntimeIfReloadable(Class cl) {
    RebelContext c = getRuntimeOf(cl);
    if (c != null && c.hasClassManager(cl))
      return c;
    else
      return null;
  }
  
  
  /**
   *  Checks whether a Class has been modified and reloads it if so.
   */
  public static boolean isModified(Class cl) {
    // The class's loader must have a rebel runtime. There is no null check here, unlike
    // isModifiedReloadable.
    return getRuntimeOf(cl).reloadIfModified(cl);
  }


  /**
   *  Checks whether a Class has been modified and reloads it if so.
   *  
   *  Returns false if the Class is not managed by its runtime.
   */
  public static boolean isModifiedReloadable(Class cl) {
    RebelContext c = getRuntimeIfReloadable(cl);
    if (c == null) return false;
    return c.reloadIfModified(cl);
  }
  
  /**
   * Adds a listener to a reloadable Class
   * to be notified when a reload check is called.
   */
  public static void addReloadCheckListener(Class cl, ReloadCheckListener rl) {
    // The class's loader must have a rebel runtime, since the result is used without a null check.
    RebelContext c = getRuntimeOf(cl);
	c.setReloadCheckListener3(cl, rl);
  }
  
}
