/*
 * Declares the reload facility. It can report whether reloading is enabled and whether a class is
 * reloadable or is being reloaded. It can check and reload one class or force a check. It adds and
 * removes load, reload, dependency and hierarchy listeners. It can reinitialize a class now or on
 * its next reload.
 */
package org.zeroturnaround.javarebel;

import java.lang.ref.Reference;

public interface Reloader {

  public boolean isReloadEnabled();

  public boolean isReloadableClass(Class cls);
  public boolean isReloadingClass(Class cls);
  public boolean checkAndReload(Class cls);
  public void forceCheck();

  public void addReloadCheckListener(Class cls, ReloadCheckListener listener);
  public void addClassLoadListener(ClassEventListener listener);
  public void addClassReloadListener(ClassEventListener listener);
  public void addClassReloadListener(Reference listener);
  public void addClassReloadListener(Class types, ClassEventListener listener);
  public void addClassReloadListener(Class[] types, ClassEventListener listener);
  public void addDependencyReloadListener(Class type, Class[] dependencies, ClassEventListener listener);
  public void addHierarchyReloadListener(Class type, ClassEventListener listener);
  public void removeClassLoadListener(ClassEventListener listener);
  public void removeClassReloadListener(ClassEventListener listener);
  public void removeClassReloadListener(Reference listener);

  public void reinitClass(Class toClass);
  public void reinitOnReload(Class toClass);
  public void reinitOnReload(String className);
  
}
