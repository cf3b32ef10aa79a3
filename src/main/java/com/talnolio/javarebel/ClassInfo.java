package com.talnolio.javarebel;

import java.lang.ref.WeakReference;
import java.lang.reflect.Modifier;
import java.util.Iterator;
import java.util.Random;

/**
 * Tracks one class's bytes across reloads, plus the random seeds that make each reloaded version's
 * generated class names unique.
 */
public class ClassInfo implements ClassVisitorHook {
  private static final Random random = new Random();

  private ManagedLoaderBase loader;
  private final boolean reloadable;
  private int seed;
  private boolean reset;
  private boolean initialized;
  private boolean dirty;

  private final ClassBytes initialClass;
  private final ClassBytes declaredClass;
  private volatile ClassBytes currentClass;
  private volatile WeakReference cachedLoader = null;

  private int classSeed;
  private boolean seedReset;

  public ClassInfo(LoaderDescriptor manager, ClassBytes initial, ClassBytes current, boolean reloadable) {
    this.loader = manager;
    this.initialClass = initial;
    this.declaredClass = current;
    this.currentClass = initial;
    this.reloadable = reloadable;
    // Each instance starts with its own seed, so two infos for the same class still yield
    // different generated names.
    this.seed = random.nextInt();
  }

  public ClassBytes getInitialClass() {
    return this.initialClass;
  }

  public ClassBytes getDeclaredClass() {
    return this.declaredClass;
  }

  public ClassBytes getCurrentClass() {
    // Locks on the owning class loader, so reads and updates of the current bytes are serialized
    // with each other and with other code that locks that loader.
    synchronized (this.loader.getClassLoader()) {
      initialize();
      return this.currentClass;
    }
  }

  public void setCurrentClass(ClassBytes current) {
    synchronized (this.loader.getClassLoader()) {
      ClassBytes prev = this.currentClass;
      // Sticky: once a static change is seen, dirty stays true until setDirty(false), even if
      // later bytes undo it.
      this.dirty |= isStaticallyChanged(current, prev);
      this.currentClass = current;
    }
  }

  public boolean isStaticallyChanged(ClassBytes current, ClassBytes prev) {
    // Nothing counts as a static change until markInitialized has been called.
    if (!this.initialized) {
      return false;
    }
    // A declared class with access bit 0x4000 set is always treated as statically changed.
    if ((getDeclaredClass().access & 0x4000) != 0) {
      return true;
    }
    // a static field that is new or no longer static counts as a change
    for (Iterator<FieldInfo> i = current.getFields().iterator(); i.hasNext();) {
      FieldInfo fi = (FieldInfo) i.next();
      if (Modifier.isStatic(fi.getAccess())) {
        FieldInfo pfi = prev.getField(fi.getName(), fi.getDescriptor());
        if (pfi == null || !Modifier.isStatic(pfi.getAccess())) {
          return true;
        }
      }
    }
    return false;
  }

  public void initialize() {
    // The result of isModified is discarded; only the call matters here.
    Class clazz = loadDeclaredClass();
    ClassRegistry2.isModified(clazz);
  }

  public void reset() {
    this.reset = true;
    // A fresh seed changes every name built from getSeedHex, and dropping the cached loader forces
    // a new one on the next getClassLoader.
    this.seed = random.nextInt();
    this.cachedLoader = null;
  }

  public String getSeedHex() {
    // Negative seeds give eight hex digits, e.g. -1 gives "ffffffff".
    return Integer.toHexString(this.seed);
  }

  public String getVersionedClassName() {
    String name = this.declaredClass.name.replace('/', '.');
    return NameUtil.addAliasMarker(name, getSeedHex());
  }

  public String getVersionedClassPath() {
    return getVersionedClassName().replace('.', '/');
  }

  public String getClassName() {
    String name = this.declaredClass.name.replace('/', '.');
    return NameUtil.addMethodMarker(name, getSeedHex());
  }

  public String getClassPath() {
    return getClassName().replace('.', '/');
  }

  public String getSeededClassName() {
    String name = this.declaredClass.name.replace('/', '.');
    return NameUtil.addReplaceMarker(name, getClassSeedHex());
  }

  public String getSeededClassPath() {
    return getSeededClassName().replace('.', '/');
  }

  public String getClassSeedHex() {
    // classSeed is 0 until resetClassSeed runs, which gives "0".
    return Integer.toHexString(this.classSeed);
  }

  public void resetClassSeed() {
    this.seedReset = true;
    this.classSeed = random.nextInt();
  }

  public Class loadClass() {
    // Loads the declared class first, then asks for the generated name.
    initialize();
    try {
      return getClassLoader().loadClass(getClassName());
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailure(e);
    }
  }

  public Class loadVersionedClass() {
    initialize();
    try {
      return getClassLoader().loadClass(getVersionedClassName());
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailure(e);
    }
  }

  public Class loadDeclaredClass() {
    try {
      return this.loader.getClassLoader().loadClass(getDeclaredClass().getClassName());
    } catch (ClassNotFoundException e) {
      throw new ClassLoadFailure(e);
    }
  }

  /**
   * The shape of the class file as it was first loaded.
   */
  public ClassBytes getOldBytes() {
    return this.initialClass;
  }

  /**
   * The shape of the current class file, without a reload check.
   */
  public ClassBytes getNewBytes() {
    return this.currentClass;
  }

  /**
   * The methods of the current versioned class under their own names (as the rewritten
   * java.lang.reflect.Method shows them), with the access the versioned class gives them: public
   * static (MethodRemapper).
   */
  public ClassBytes getSuperMethods() {
    ClassBytes current = getCurrentClass();
    ClassBytesWriter versioned = new ClassBytesWriter();
    versioned.name = getClassPath();
    for (Iterator i = current.getMethods().iterator(); i.hasNext();) {
      MethodInfo m = (MethodInfo) i.next();
      versioned.addMethod(new MethodInfo(m.remap(current.name).getAccess(), m.getName(), m.getDescriptor(), m.getExceptions()));
    }
    return versioned.build();
  }

  /**
   * Interfaces get no accessor.
   */
  public boolean hasAccessor() {
    return (this.declaredClass.access & 0x200) == 0;
  }

  public boolean isReloadable() {
    return this.reloadable;
  }

  public boolean isReset() {
    return this.reset;
  }

  public boolean isDirty() {
    return this.dirty;
  }

  public void setDirty(boolean dirty) {
    this.dirty = dirty;
  }

  public boolean isInitialized() {
    return this.initialized;
  }

  public void markInitialized() {
    this.initialized = true;
  }

  public ClassLoader getClassLoader() {
    if (!ProductInfo.canIsolateGeneratedClasses()) {
      return this.loader.getClassLoader();
    }

    // Held weakly, so the generated loader can be collected once nothing else holds it; a new one
    // is then built on demand.
    WeakReference ref = this.cachedLoader;
    ClassLoader cl = (ref == null) ? null : (ClassLoader) ref.get();
    if (cl == null) {
      // we need to re-create it
      RebelClassLoader rebelCL = new RebelClassLoader(this.loader.getClassLoader());
      this.cachedLoader = new WeakReference<RebelClassLoader>(rebelCL);
      return rebelCL;
    }

    return cl;
  }
}
