package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReflectionHelper {
  // public, private, protected, static, final, interface, annotation and enum flags
  private static final int LANG_CLASS_MODIFIERS = 0x621f;

  private static Method getClassAccessFlags;
  /**
   * Weak keys keep cached modifiers from holding classes alive. Values are masked Integers.
   */
  static final Map modifierCache = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Evaluated once while this class initializes, in the static block below.
   */
  private static boolean canChangeClassModifiers;
  private static Method cloneMethod;
  private static Method sunReflectionGetCaller;
  /**
   * Set by initializeAfterRedefinition; when true, getCaller asks for one frame deeper.
   */
  public static boolean REDEFINITION_BREAKS_GET_CALLER = false;

  static {
    // Registers the reload listener and looks up getClassAccessFlags only when the feature is on.
    // getRealModifiers depends on that lookup.
    if (FeatureFlags.isClassModifiersEnabled()) {
      initClassModifiers();
    }
    canChangeClassModifiers = testCanChangeClassModifiers();

    try {
      // Object.clone is protected; making it accessible lets invokeObjectClone call it on any
      // object. A failed lookup is reported and leaves cloneMethod null.
      cloneMethod = (ReflectionHelper.objectClass == null ? ReflectionHelper.objectClass = classForName("java.lang.Object") : ReflectionHelper.objectClass).getDeclaredMethod("clone", null);
      cloneMethod.setAccessible(true);
    } catch (NoSuchMethodException e) {
      AgentLocation.reportError(e);
    }

    // Optional. Where sun.reflect.Reflection.getCallerClass(int) is absent this stays null and
    // getCaller uses the stack trace.
    sunReflectionGetCaller = null;
    try {
      Class reflectionClass = Class.forName("sun.reflect.Reflection");
      sunReflectionGetCaller = reflectionClass.getDeclaredMethod("getCallerClass", new Class[] { Integer.TYPE });
      sunReflectionGetCaller.setAccessible(true);
    }
    catch (ClassNotFoundException e) {
    }
    catch (SecurityException e) {
    }
    catch (NoSuchMethodException e) {
    } 
  }

  public static boolean canChangeClassModifiers() {
    return canChangeClassModifiers;
  }

  private static void initClassModifiers() {
    ReloaderFactory.getInstance().addClassReloadListener(new ModifierCacheClassListener());
    try {
      getClassAccessFlags = Class.forName("sun.reflect.Reflection").getDeclaredMethod(
          "getClassAccessFlags", new Class []{ classType == null ? (classType = classForName("java.lang.Class")) : classType });
      getClassAccessFlags.setAccessible(true);
    } catch (ClassNotFoundException e) {
    } catch (SecurityException e) {
    } catch (NoSuchMethodException e) {
    }
  }

  /**
   * If Class.getModifiers is not native, the result is true exactly when Class declares a
   * "modifiers" field. Otherwise it needs the access-flags method and both feature checks.
   */
  private static boolean testCanChangeClassModifiers() {
    Method getClassModifiers = null;
    try {
      getClassModifiers = (classType == null ? (classType = classForName("java.lang.Class")) : classType).getDeclaredMethod("getModifiers", null);
    } catch (SecurityException e) {
      getClassModifiers = null;
    } catch (NoSuchMethodException e) {
      getClassModifiers = null;
    }
    if (getClassModifiers == null || !Modifier.isNative(getClassModifiers.getModifiers())) {
      Field modifiers = null;
      try {
      	modifiers = (classType == null ? (classType = classForName("java.lang.Class")) : classType).getDeclaredField("modifiers");
      } catch (SecurityException e) {
        modifiers = null;
      } catch (NoSuchFieldException e) {
        modifiers = null;
      }
      return modifiers != null;
    } else {
      return getClassAccessFlags != null && FeatureFlags.isClassAccessFlagsEnabled() && !FeatureFlags.isModifierChangeBlocked();
    }
  }

  /**
   * Prefers the JRebel view. The real lookup is bracketed by ReloadMonitor enter and exit even
   * when it throws.
   */
  public static int getModifiersWithMonitor(Class klass) {
    int rebelModifiers = getRebelModifiers(klass);
    if (rebelModifiers != -1) {
      return rebelModifiers;
    } else {
      try {
        RebelState.enter();
        return klass.getModifiers();
      } finally {
        RebelState.exit();
      }
    }
  }

  /**
   * The first result per class is cached and returned until its entry is removed. Non-JRebel
   * classes need getClassAccessFlags to have been found.
   */
  public static int getModifiers(Class klass) throws Throwable {
    Integer cached = (Integer) modifierCache.get(klass);
    if (cached != null) {
      return cached.intValue();
    }
    int modifiers = getRebelModifiers(klass);
    if (modifiers == -1) {
      modifiers = getRealModifiers(klass);
    }
    modifiers &= LANG_CLASS_MODIFIERS;
    modifierCache.put(klass, new Integer(modifiers));
    return modifiers;
  }

  /**
   * @return JRebel value of the class modifiers or -1 if not applicable.
   */
  public static int getRebelModifiers(Class klass) {
    RebelContext rc = ClassRegistry2.getRuntimeOf(klass);
    if (rc == null) return -1;
    int index = klass.getName().lastIndexOf('$');
    if (index != -1) {
      ClassInfo outerClass = rc.getClassInfoNamed(klass.getName().substring(0, index));
      if (outerClass == null) return -1;
      MemberDefinition member = (outerClass.isReset() ? outerClass.getCurrentClass() : outerClass.getInitialClass()).getMemberDefinition(klass.getName().replace('.', '/'));
      if (member != null) {
        return member.revision & LANG_CLASS_MODIFIERS;
      }
    }
    ClassInfo classInfo = rc.getClassInfo2(klass);
    if (classInfo == null) return -1;
    return (classInfo.isReset() ? classInfo.getCurrentClass() : classInfo.getInitialClass()).access & LANG_CLASS_MODIFIERS;
  }

  /**
   * Re-entry guard: a nested call during the lookup reports PUBLIC instead of recursing. The
   * invoked method's own exception is unwrapped.
   */
  private static int getRealModifiers(Class klass) throws Throwable {
    if (RebelState.isClassModifierActive()) return Modifier.PUBLIC;
    RebelState.enterClassModifier();
    try {
      return ((Integer) getClassAccessFlags.invoke(null, new Object[]{klass})).intValue();
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    } finally {
      RebelState.exitClassModifier();
    }
  }

  /**
   * @return whether the class name denotes a versioned class.
   */
  public static boolean isVersionedClass(Class clazz) {
    return NameUtil.hasMethodMarker(clazz.getName());
  }

  public static boolean isManagedClassMember(AccessibleObject accessibleObject) {
    if (accessibleObject instanceof Member) {
      Class declaringClass = ((Member) accessibleObject).getDeclaringClass();
      return ClassRegistry2.isReloadable(declaringClass);
    }
    return false;
  }

  public static Collection getInterfaceFirstHierarchy(Class clazz) {
    StopWatchFactory stats = StopWatchFactory.start2("getInterfaceFirstHierarchy");
    try {
      Set hierarchy = new LinkedHashSet();
      LinkedList queue = new LinkedList();
      queue.add(clazz);
      while (!queue.isEmpty()) {
        Class current = (Class) queue.removeFirst();
        hierarchy.add(current);
        queue.addAll(0, Arrays.asList(current.getInterfaces()));
        if (!current.isInterface()) {
          Class superclass = current.getSuperclass();
          if (superclass != null) {
            queue.add(superclass);
          }
        }
      }
      return hierarchy;
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * A modified version of {@link ReflectionHelper#getInterfaceFirstHierarchy(Class)}
   * that visits superclasses before the queued interfaces.
   * @return hierarchy set
   */
  public static Collection getSuperFirstHierarchy(Class clazz) {
    StopWatchFactory stats = StopWatchFactory.start2("getSuperFirstHierarchy");
    try {
      Set hierarchy = new LinkedHashSet();
      LinkedList queue = new LinkedList();
      queue.add(clazz);
      while (!queue.isEmpty()) {
        Class current = (Class) queue.removeFirst();
        hierarchy.add(current);
        queue.addAll(0, Arrays.asList(current.getInterfaces()));
        if (!current.isInterface()) {
          Class superclass = current.getSuperclass();
          if (superclass != null) {
            queue.add(0, superclass);
          }
        }
      }
      return hierarchy;
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * @return whether 'to' can be accessed from 'from'.
   * @param from calling class
   * @param to target class
   */
  public static boolean isAccessibleClass(Class from, Class to) {
    if (from == to) return true;
    int mods = to.getModifiers();
    if (Modifier.isPublic(mods)) return true;
    if (Modifier.isProtected(mods)) return true;
    if (AccessChecker.isSamePackage(from, to)) return true;
    return false;
  }

  static Class objectClass;
  /**
   * Needs cloneMethod from class initialization. Rethrows clone's own exception, such as
   * CloneNotSupportedException for non-Cloneable objects.
   */
  public static Object invokeObjectClone(Object object) throws Throwable {
    try {
      return cloneMethod.invoke(object, null);
    } catch (InvocationTargetException e) {
      throw e.getTargetException();
    }
  }

  /**
   * @param currentAnnotation
   *          annotation from the class 
   * @param annotationType
   *          annotation type from the class
   * @param annotatedClass
   *          the annotated class
   * @return the annotation from the rebel modified class. if no rebel one exists, returns <code>currentAnnotation</code>
   * @throws ClassNotFoundException
   */
  public static Annotation getClassAnnotation(Annotation currentAnnotation, Class annotationType, Class annotatedClass)
    throws ClassNotFoundException {
    // Applies any pending change before reading, so a freshly reloaded definition is seen. Without
    // a context or a reload, the passed-in value is returned as is.
    RebelContext rc = ClassRegistry2.getRuntimeIfReloadable(annotatedClass);
    if (rc == null) {
      return currentAnnotation;
    }
    rc.reloadIfModified(annotatedClass);
    ClassInfo classInfo = rc.getClassInfo2(annotatedClass);
    if (!classInfo.isReset()) {
      return currentAnnotation;
    }
    return rc.getClassInfo2(annotatedClass).loadClass().getAnnotation(annotationType);
  }

  /**
   * @param currentAnnotations
   *          annotations from the class
   * @param annotatedClass
   *          the annotated class
   * @return the annotations from the rebel modified class. if no rebel one exists, returns <code>currentAnnotations</code>
   * @throws ClassNotFoundException
   */
  public static Annotation[] getClassAnnotations(Annotation[] currentAnnotations, Class annotatedClass)
    throws ClassNotFoundException {
    // Same reload-then-read order as getClassAnnotation.
    RebelContext rc = ClassRegistry2.getRuntimeIfReloadable(annotatedClass);
    if (rc == null) {
      return currentAnnotations;
    }
    rc.reloadIfModified(annotatedClass);
    ClassInfo classInfo = rc.getClassInfo2(annotatedClass);
    if (!classInfo.isReset()) {
      return currentAnnotations;
    }
    return rc.getClassInfo2(annotatedClass).loadClass().getAnnotations();
  }


  /**
   * @param currentAnnotations
   *          annotations from the class
   * @param annotatedClass
   *          the annotated class
   * @return the declared annotations from the rebel modified class. if no rebel one exists, returns <code>currentAnnotations</code>
   * @throws ClassNotFoundException
   */
  public static Annotation[] getClassDeclaredAnnotations(Annotation[] currentAnnotations, Class annotatedClass)
    throws ClassNotFoundException {
    // Same reload-then-read order as getClassAnnotation.
    RebelContext rc = ClassRegistry2.getRuntimeIfReloadable(annotatedClass);
    if (rc == null) {
      return currentAnnotations;
    }
    rc.reloadIfModified(annotatedClass);
    ClassInfo classInfo = rc.getClassInfo2(annotatedClass);
    if (!classInfo.isReset()) {
      return currentAnnotations;
    }
    return rc.getClassInfo2(annotatedClass).loadClass().getDeclaredAnnotations();
  }

  /**
   * @param currentTypeParams
   *          type parameters from the class
   * @param annotatedClass
   *          the annotated class
   * @return the type parameters from the rebel modified class. if no rebel one exists, returns <code>currentTypeParams</code>
   * @throws ClassNotFoundException
   */
  public static TypeVariable[] getTypeParameters(TypeVariable[] currentTypeParams, Class annotatedClass)
    throws ClassNotFoundException {
    // Same reload-then-read order as getClassAnnotation.
    RebelContext rc = ClassRegistry2.getRuntimeIfReloadable(annotatedClass);
    if (rc == null) {
      return currentTypeParams;
    }
    rc.reloadIfModified(annotatedClass);
    ClassInfo classInfo = rc.getClassInfo2(annotatedClass);
    if (!classInfo.isReset()) {
      return currentTypeParams;
    }
    return rc.getClassInfo2(annotatedClass).loadClass().getTypeParameters();
  }

  static Class classType;
  static Class methodClass;

  /**
   * Probes from inside a reflective invoke; does nothing where sun.reflect.Reflection is absent
   * (JDK 9+), since getCaller then reads the stack trace.
   */
  public static void initializeAfterRedefinition() {
    if (sunReflectionGetCaller == null)
      return;
    // if getCallerClass(1) reports java.lang.reflect.Method, caller lookups need one more frame
    try {
      Class callerClass = (Class) sunReflectionGetCaller.invoke(null, new Object []{new Integer(1)});
      if (callerClass == (methodClass == null ? methodClass = classForName("java.lang.reflect.Method") : methodClass))
        REDEFINITION_BREAKS_GET_CALLER = true;
    } catch (IllegalAccessException e) {
    } catch (InvocationTargetException e) {
    }
  }
  
  /**
   * Returns the class at the given depth of the call stack, or null for JDK and JRebel classes.
   * For generated classes whose name contains "$$M$" the original class is loaded instead.
   * Uses sun.reflect.Reflection.getCallerClass when available, otherwise the stack trace.
   * 
   * @param _ignore stack depth of the wanted caller
   * @param fd class loader used to load the caller found in the stack trace
   */
  public static Class getCaller(int _ignore, ClassLoader fd) {
    // Callers whose names start with "java", "sun", "com.sun" or "com.talnolio" map to null.
    // These are prefix matches, so "javax." names are excluded too.
    if (sunReflectionGetCaller != null) {
      try {
        // Argument, access and invocation errors fall through to the stack-trace path. A missing
        // original class returns null.
        int index = REDEFINITION_BREAKS_GET_CALLER ? _ignore + 1 : _ignore;
        Class caller = (Class) sunReflectionGetCaller.invoke(null, new Object []{new Integer(index)});
        String name = caller.getName();
        if (name.startsWith("java") || name.startsWith("sun") || name.startsWith("com.sun") || name.startsWith("com.talnolio")) {
          return null;
        }
        // The text before "$$M$" is the original class, e.g. "a.B$$M$1" becomes "a.B", loaded
        // through the caller's own loader. A bootstrap-loaded caller gives null.
        int i = name.indexOf("$$M$");
        if (i == -1)
          return caller;
        
        if (caller.getClassLoader() == null)
          return null;
        
        String className = name.substring(0, i);
        return caller.getClassLoader().loadClass(className);
      } catch (IllegalArgumentException neglect) {
      } catch (IllegalAccessException neglect) {
      } catch (InvocationTargetException neglect) {
      } catch (ClassNotFoundException neglect) {
        return null;
      } catch (Throwable gone) {
        RebelLog.error(gone);
        return null;
      }  
    }
    // fall back to the stack trace
    try {
      // Index 0 is this method's frame.
      StackTraceElement [] trace = new Exception().getStackTrace();
      if (_ignore >= trace.length) {
        return null;
      }
      String className = trace[_ignore].getClassName();
      int i = className.indexOf("$$M$");
      // In this path the marker is stripped before the prefix check. A null fd ends in a logged
      // error and null.
      if (i != -1)
        className = className.substring(0, i);
      
      if (className.startsWith("java") || className.startsWith("sun") || className.startsWith("com.sun") || className.startsWith("com.talnolio")) {
        return null;
      }
      return fd.loadClass(className);
    } catch (ClassNotFoundException couldBeIgnored) {
      return null;
    } catch (Throwable gone) {
      RebelLog.error(gone);
      return null;
    }
  }
  
  /**
   * @return for an array, the component type name followed by one "[]" per dimension; otherwise the class name.
   * @param type
   */
  public static String getTypeName(Class type) {
    if (type.isArray()) {
      try {
        Class component = type;
        int dimensions = 0;
        while (component.isArray()) {
          ++dimensions;
          component = component.getComponentType();
        }
        StringBuffer string = new StringBuffer();
        string.append(component.getName());
        for (int i = 0; i < dimensions; i++) {
          string.append("[]");
        }
        return string.toString();
      } catch (Throwable e) { }
    }
    return type.getName();
  }

  /**
   * Utility method to sync class hierarchy.
   * 
   * @param baseClass Parent class to start.
   */
  public static void checkAndReloadClassHierarchy(Class baseClass) throws ClassNotFoundException {
    // Super-first order checks a parent class before the interfaces, with baseClass itself first.
    Collection hierarchy = ReflectionHelper.getSuperFirstHierarchy(baseClass);
    for (Iterator i = hierarchy.iterator(); i.hasNext();) {
      ClassRegistry2.isModifiedReloadable((Class) i.next());
    }
  }

  /**
   * Interfaces are skipped. Forces static initialization through the class's own loader, and
   * failures are echoed, not rethrown.
   */
  public static void initClass(Class klass) {
    if (klass.isInterface()) return;
    try {
      Class.forName(klass.getName(), true, klass.getClassLoader());
    } catch (Throwable t) {
      RebelLog.echo(klass.getName());
      RebelLog.errorEcho(t);
    }
  }

  /**
   * Unwraps a descriptor like "Lcom/x/Y;" to "com.x.Y". A null or empty message gives "".
   */
  public static String getClassName(NoClassDefFoundError e) {
    String className = e.getMessage();
    if (className == null || "".equals(className)) {
      return "";
    }
    if (className.startsWith("L") && className.endsWith(";")) {
      className = className.substring(1, className.length() - 1);
    }
    return className.replace('/', '.');
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError, so it can be used in field
   * initializers and the lazy objectClass, classType and methodClass lookups.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError n = new NoClassDefFoundError(e.getMessage());
      throw n;
    }
  }

}
