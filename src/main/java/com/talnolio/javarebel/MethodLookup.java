/*
 * Answers reflection queries about methods (method lists, single lookups, annotations, generic
 * data, modifiers, descriptors) and performs reflective calls so that classes the reloader tracks
 * report and run their current version. Most public entry points first ask ClassRegistry2 whether
 * the declaring class is reloadable. Calls for other classes fall through to plain reflection.
 * Reloadable classes are refreshed with reloadIfModified and then answered from ClassInfo metadata
 * or from three per-class method caches, which are built lazily and held through soft references.
 * Invocation prefers an overriding implementation in the target's hierarchy and otherwise
 * dispatches through a selector method with an interned name-and-descriptor key.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

public class MethodLookup {

  static {
    // Runs at class initialization, before the cache maps at the end of the class are assigned,
    // because static initializers and field initializers run in textual order.
    ReloaderFactory.getInstance().addClassReloadListener(new ClassReloadListener());
  }


  /**
   * Returns the declared-method view of clazz, building it with makeClassDeclaredMethodCache when
   * there is no entry or the collector has cleared the soft reference. The check and the put are
   * not atomic, so concurrent first calls may each build a view; the later put replaces the
   * earlier.
   */
  private static DeclaredMethodCache getClassDeclaredMethodCache(Class clazz) throws ClassNotFoundException {
    SoftReference ref = (SoftReference)globalClassToDeclaredMethodCache.get(clazz);
    DeclaredMethodCache methodCache = null;
    if (ref != null) {
      methodCache = (DeclaredMethodCache)ref.get();
    }
    if (methodCache == null) {
      methodCache = makeClassDeclaredMethodCache(clazz);
      globalClassToDeclaredMethodCache.put(clazz, new SoftReference(methodCache));
    }
    return methodCache;
  }

  /**
   * Same lazy pattern for the full public-method view (own, inherited and interface methods) that
   * getMethods serves.
   */
  private static PublicMethodCache getClassPublicMethodCache(Class clazz) throws ClassNotFoundException {
    SoftReference ref = (SoftReference)globalClassToPublicMethodCache.get(clazz);
    PublicMethodCache methodCache = null;
    if (ref != null) {
      methodCache = (PublicMethodCache)ref.get();
    }
    if (methodCache == null) {
      methodCache = makeClassPublicMethodCache(clazz);
      globalClassToPublicMethodCache.put(clazz, new SoftReference(methodCache));
    }
    return methodCache;
  }

  /**
   * Same lazy pattern for the public methods that clazz declares itself, which getMethod consults
   * class by class.
   */
  private static PublicDeclaredMethodCache getClassPublicDeclaredMethodCache(Class clazz) throws ClassNotFoundException {
    SoftReference ref = (SoftReference)globalClassToPublicDeclaredMethodCache.get(clazz);
    PublicDeclaredMethodCache methodCache = null;
    if (ref != null) {
      methodCache = (PublicDeclaredMethodCache)ref.get();
    }
    if (methodCache == null) {
      methodCache = makeClassPublicDeclaredMethodCache(clazz);
      globalClassToPublicDeclaredMethodCache.put(clazz, new SoftReference(methodCache));
    }
    return methodCache;
  }

  /**
   * Builds the declared-method view. For a class not yet reset, the reflective methods are
   * filtered against the initial ClassInfo. For a reset class, the methods of the class returned
   * by clazzInfo.loadClass() are merged over the original ones, and a fallback map is kept as
   * well.
   */
  private static DeclaredMethodCache makeClassDeclaredMethodCache(Class clazz) throws ClassNotFoundException {
    StopWatchFactory stats = StopWatchFactory.start2("makeClassDeclaredMethodCache");
    StopWatchFactory.makeCount++;

    try {
      ClassInfo clazzInfo = ClassRegistry2.getReloadableClass(clazz);

      Method[] reflectMethods;

      // Reflection on the live class is read between RebelState.enter and exit, with exit in
      // finally so that a throwing getDeclaredMethods still calls it.
      RebelState.enter();
      try {
        reflectMethods = clazz.getDeclaredMethods();
      } finally {
        RebelState.exit();
      }

      // Not reset: only methods whose name and descriptor exist in the initial class survive, so
      // the view lists what the initial bytecode declared.
      if (!clazzInfo.isReset()) {
        Map<MethodKey, Method> methodsMap = new LinkedHashMap<MethodKey, Method>();
        for (int i = 0; i < reflectMethods.length; i++) {
          if (clazzInfo.getInitialClass().findMethod(reflectMethods[i].getName(), DescriptorUtil.methodDescriptor(reflectMethods[i])) != null) {
            methodsMap.put(new MethodKey(reflectMethods[i]), reflectMethods[i]);
          }
        }

        // A class that has not been reset needs no fallbacks, so an empty map is passed.
        return new DeclaredMethodCache(methodsMap, new LinkedHashMap<MethodKey, Method>());
      }
      else {
        // Reset: the class returned by clazzInfo.loadClass() (named superClazz here) supplies the
        // candidate methods that may replace or extend the originals.
        Class superClazz = clazzInfo.loadClass();

        Method[] reflectSuperMethods;
        reflectSuperMethods = superClazz.getDeclaredMethods();

        Map<MethodKey, Method> methodsMap = new LinkedHashMap<MethodKey, Method>();
        Map<MethodKey, Method> superMethodsMap = new LinkedHashMap<MethodKey, Method>();

        // retainAll below keeps only the original keys that the loaded class also has, so a method
        // missing from the loaded class drops out of the view.
        for (int i = 0; i < reflectMethods.length; i++) {
          methodsMap.put(new MethodKey(reflectMethods[i]), reflectMethods[i]);
        }

        for (int i = 0; i < reflectSuperMethods.length; i++) {
          // Reserved names from the loaded class enter neither the merge nor the fallback map.
          if (!ExcludedNames.RESERVED_METHOD_NAMES.contains(reflectSuperMethods[i].getName())) {
            superMethodsMap.put(new MethodKey(reflectSuperMethods[i]), reflectSuperMethods[i]);
          }
        }

        // store super methods for overridden methods fallback
        LinkedHashMap fallbackMethodsMap = new LinkedHashMap(superMethodsMap);

        // Filter out methods not present in both versions
        methodsMap.keySet().retainAll(superMethodsMap.keySet());

        // Keep only the super methods whose staticness or access differs from the current version;
        // these replace the corresponding methods below
        for (Iterator i = superMethodsMap.entrySet().iterator(); i.hasNext();) {
          Map.Entry s = (Map.Entry) i.next();
          MethodKey key = (MethodKey) s.getKey();
          Method m = (Method) s.getValue();
          // methodInfo comes from the current class and superMethodInfo from getSuperMethods, both
          // looked up by name and descriptor. The public test runs the current access through
          // adjustAccessFlags(..., false) before comparing.
          MethodInfo methodInfo = clazzInfo.getCurrentClass().findMethod(m.getName(), DescriptorUtil.methodDescriptor(m));
          MethodInfo superMethodInfo = clazzInfo.getSuperMethods().findMethod(m.getName(), DescriptorUtil.methodDescriptor(m));
          // Worked case: a method that is private in one version and public in the other gives
          // differing isPrivate results, so its entry stays and its Method replaces the original.
          // An entry with no superMethodInfo also stays.
          if (superMethodInfo != null &&
              Modifier.isStatic(superMethodInfo.getAccess()) == Modifier.isStatic(methodInfo.getAccess()) &&
              Modifier.isPublic(superMethodInfo.getAccess()) == Modifier.isPublic(BytecodeTransformer.adjustAccessFlags(methodInfo.getAccess(), false)) &&
              Modifier.isPrivate(superMethodInfo.getAccess()) == Modifier.isPrivate(methodInfo.getAccess())) {
            i.remove();
          }
        }

        // override new methods
        methodsMap.putAll(superMethodsMap);

        // fallbackMethodsMap holds each non-reserved method of the loaded class and was copied
        // before any filtering.
        return new DeclaredMethodCache(methodsMap, fallbackMethodsMap);
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Collects the public methods declared by clazz itself, keyed by MethodSignature; no reload
   * state is checked here.
   */
  private static PublicDeclaredMethodCache makeClassPublicDeclaredMethodCache(Class clazz) {
    StopWatchFactory stats = StopWatchFactory.start2("makeClassPublicDeclaredMethodCache");
    StopWatchFactory.makeCount++;

    try {
      Map methods = new HashMap();
      Method[] decls = clazz.getDeclaredMethods();
      for (int i = 0; i < decls.length; i++) {
        Method m = decls[i];
        MethodSignature sig = new MethodSignature(m);
        int modifiers = m.getModifiers();
        if (Modifier.isPublic(modifiers)) {
          // for equal signatures keep the method with the most specific return type
          Method found = (Method) methods.get(sig);
          // isAssignableFrom keeps the narrower return type whatever the array order. With Object
          // foo() and String foo() sharing a signature, String foo() is stored. With equal return
          // types, the later array entry wins.
          if (found == null || found.getReturnType().isAssignableFrom(m.getReturnType())) {
            methods.put(sig, m);
          }
        }
      }
      return new PublicDeclaredMethodCache(methods);
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Collects the public declared methods of subclazz in array order; clazz is used only to name
   * the queried class in the log message.
   */
  private static Collection getClassPublicDeclaredMethods(Class clazz, Class subclazz) {
    List methods = new LinkedList();
    try {
      Method[] decls = subclazz.getDeclaredMethods();
      for (int i = 0; i < decls.length; i++) {
        if (Modifier.isPublic(decls[i].getModifiers())) {
          methods.add(decls[i]);
        }
      }
    } catch (final NoClassDefFoundError e) {
      RebelLog.log("Could not get methods for " + MiscUtil.identityToString(clazz) + ": " +
                   "Missing parameter or return type '" + ReflectionHelper.getClassName(e) + "'" +
                   (clazz == subclazz ? "" : " for " + MiscUtil.identityToString(subclazz)));
      RebelLog.error(e);
      throw e;
    }
    return methods;
  }

  /**
   * Adds each Method whose MethodKey has not been recorded yet. When includeAbstract is false, an
   * abstract method is still added but its key is not recorded. So, for example, an abstract foo()
   * seen on a superclass does not block a default foo() found later through an interface.
   */
  private static void collectMethods(Collection methods, Set signatures, Collection toAdd, boolean includeAbstract) {
    for (Iterator i = toAdd.iterator(); i.hasNext();) {
      Method method = (Method) i.next();
      MethodKey mk = new MethodKey(method);
      if (!signatures.contains(mk)) {
        methods.add(method);
        if (includeAbstract || !Modifier.isAbstract(method.getModifiers())) {
          signatures.add(mk);
        }
      }
    }
  }

  /**
   * Rebuilds Class.getMethods by hand. It takes the public methods of subclazz first, recording
   * abstract ones too, then the superclass chain recursively, then each direct interface
   * recursively. One shared signatures set deduplicates across all of these. Interfaces skip the
   * superclass step. The LinkedHashSet keeps first-seen order and holds a Method reached through
   * two interfaces only once.
   */
  private static Collection getClassPublicMethods(Class clazz, Class subclazz) {
    LinkedHashSet methods = new LinkedHashSet();
    Set signatures = new HashSet();

    collectMethods(methods, signatures, getClassPublicDeclaredMethods(clazz, subclazz), true);

    if (!subclazz.isInterface()) {
      Class superClazz = subclazz.getSuperclass();
      if (superClazz != null) {
        collectMethods(methods, signatures, getClassPublicMethods(clazz, superClazz), false);
      }
    }

    Class[] interfaces = subclazz.getInterfaces();
    for (int i = 0; i < interfaces.length; i++) {
      collectMethods(methods, signatures, getClassPublicMethods(clazz, interfaces[i]), false);
    }

    return methods;
  }

  /**
   * Builds by hand only when some class in the hierarchy is reloadable; otherwise it wraps
   * Class.getMethods as it is.
   */
  private static PublicMethodCache makeClassPublicMethodCache(Class clazz) {
    StopWatchFactory stats = StopWatchFactory.start2("makeClassPublicMethodCache");
    StopWatchFactory.makeCount++;

    try {
      if (ClassRegistry2.anyReloadable(ReflectionHelper.getSuperFirstHierarchy(clazz))) {
        Collection methods = getClassPublicMethods(clazz, clazz);
        // The array is sized exactly, so toArray fills and returns the array passed to it.
        return new PublicMethodCache((Method[])methods.toArray(new Method[methods.size()]));
      } else {
        Method[] methods;
        RebelState.enter();
        try {
          methods = clazz.getMethods();
        } finally {
          RebelState.exit();
        }
        return new PublicMethodCache(methods);
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Maps m to the Method held under its MethodKey in the declared view, which for a reset class
   * can come from the loaded class. Returns null when the view has no such key.
   */
  private static Method getMethodLastVersion(Method m) throws ClassNotFoundException {
    DeclaredMethodCache methodCache = getClassDeclaredMethodCache(m.getDeclaringClass());
    return (Method) methodCache.getLookup().get(new MethodKey(m));
  }

  /**
   * Selects which Method to read. Non-reloadable declaring classes and classes not yet reset read
   * m directly. A reset class reads the latest Method and falls back to m when the view has none.
   */
  public static Annotation getAnnotation(Method m, Class aClass) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(m.getDeclaringClass());
    if (ctx == null) {
      return getAnnotationInMonitor(m, aClass);
    } else {
      // reloadIfModified runs before getClassInfo2, so the reset check below sees any reload it
      // triggers.
      ctx.reloadIfModified(m.getDeclaringClass());
      ClassInfo clazzInfo = ctx.getClassInfo2(m.getDeclaringClass());
      if (!clazzInfo.isReset()) {
        return getAnnotationInMonitor(m, aClass);
      }

      Method lastM = getMethodLastVersion(m);
      if (lastM != null) {
        return getAnnotationInMonitor(lastM, aClass);
      } else {
        return getAnnotationInMonitor(m, aClass);    // FIXME log error?
      }
    }
  }

  /**
   * Reads one annotation inside RebelState, with exit in finally.
   */
  private static Annotation getAnnotationInMonitor(Method m, Class aClass) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return m.getAnnotation(aClass);
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Uses the same version selection as getAnnotation. The reset branch also trims one entry for
   * methods whose versioned form carries an extra parameter.
   */
  public static Annotation[][] getParameterAnnotations(Method m) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(m.getDeclaringClass());
    if (ctx == null) {
      return getParameterAnnotationsInMonitor(m);

    } else {
      ctx.reloadIfModified(m.getDeclaringClass());
      ClassInfo clazzInfo = ctx.getClassInfo2(m.getDeclaringClass());
      if (!clazzInfo.isReset()) {
        return getParameterAnnotationsInMonitor(m);
      }

      Method lastM = getMethodLastVersion(m);
      if (lastM != null) {
        Annotation[][] annotations = getParameterAnnotationsInMonitor(lastM);
        String methodName;
        RebelState.enter();
        try {
          methodName = lastM.getName();
        } finally {
          RebelState.exit();
        }
        // The modifier checks use m while the name checks use lastM.
        int methodModifiers = m.getModifiers();
        if(NameUtil.isPythonConstructor(methodName) || NameUtil.isRebelClinit(methodName) || NameUtil.isRsName(methodName) ||
           Modifier.isAbstract(methodModifiers) || Modifier.isNative(methodModifiers)) {
          // these keep their parameter list unchanged
          return annotations;
        }

        // Parameter annotations keep their indices in the versioned method (ClassInfoAdapter), so
        // the receiver's extra entry is the last one.
        Annotation[][] parameterAnnotations = new Annotation[annotations.length - 1][];
        // Example: four per-parameter arrays become the first three; copying from index 0 drops
        // the final entry.
        System.arraycopy(annotations, 0, parameterAnnotations, 0, parameterAnnotations.length);

        return parameterAnnotations;
      } else {
        return getParameterAnnotationsInMonitor(m);    // FIXME log error?
      }
    }
  }

  /**
   * Reads parameter annotations inside RebelState, with exit in finally.
   */
  private static Annotation[][] getParameterAnnotationsInMonitor(Method m) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return m.getParameterAnnotations();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Uses the same version selection as getAnnotation, applied to all declared annotations.
   */
  public static Annotation[] getDeclaredAnnotations(Method m) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(m.getDeclaringClass());
    if (ctx == null) {
      return getDeclaredAnnotationsInMonitor(m);

    } else {
      ctx.reloadIfModified(m.getDeclaringClass());
      ClassInfo clazzInfo = ctx.getClassInfo2(m.getDeclaringClass());
      if (!clazzInfo.isReset()) {
        return getDeclaredAnnotationsInMonitor(m);
      }

      Method lastM = getMethodLastVersion(m);
      if (lastM != null) {
        return getDeclaredAnnotationsInMonitor(lastM);
      } else {
        return getDeclaredAnnotationsInMonitor(m);    // FIXME log error?
      }
    }
  }

  /**
   * Reads declared annotations inside RebelState, with exit in finally.
   */
  private static Annotation[] getDeclaredAnnotationsInMonitor(Method m) throws ClassNotFoundException {
    try {
      RebelState.enter();
      return m.getDeclaredAnnotations();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Reloads the class hierarchy where needed, then returns the public-method view; a cleared soft
   * reference only costs a rebuild.
   */
  public static Method[] getMethods(Class clazz) throws ClassNotFoundException {
    StopWatchFactory stats = StopWatchFactory.start2("getMethods");
    StopWatchFactory.queryCount++;

    try {
      ReflectionHelper.checkAndReloadClassHierarchy(clazz);
      return getClassPublicMethodCache(clazz).getMethods();
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Returns null when clazz is not reloadable or no declared view is currently held. Unlike
   * getDeclaredMethods it never builds a view, so callers must handle null.
   */
  public static Method[] getCachedDeclaredMethods(Class clazz) throws ClassNotFoundException {
    StopWatchFactory stats = StopWatchFactory.start2("getCachedDeclaredMethods");
    StopWatchFactory.queryCount++;

    try {
      RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(clazz);
      if (ctx == null) {
        return null;
      } else {
        ctx.reloadIfModified(clazz);

        SoftReference ref = (SoftReference)globalClassToDeclaredMethodCache.get(clazz);
        DeclaredMethodCache methodCache = null;
        if (ref != null) {
          methodCache = (DeclaredMethodCache)ref.get();
          if (methodCache != null) {
            return methodCache.getMethods();
          }
        }
        return null;
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Returns reflectMethods untouched for non-reloadable classes. Otherwise the argument is not
   * read and the declared view answers; no reloadIfModified call happens here.
   */
  public static Method[] getDeclaredMethods(Method[] reflectMethods, Class clazz) throws ClassNotFoundException {//FIXME filter out method with original hidden name if any
    StopWatchFactory stats = StopWatchFactory.start2("getDeclaredMethods");

    try {
      RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(clazz);
      if (ctx == null) {
        return reflectMethods;
      } else {
        // FIXME optimization if first loaded time < last reload time by JR
        return getClassDeclaredMethodCache(clazz).getMethods();
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Looks up a public method by name and parameter types, like Class.getMethod. Reserved names,
   * and hierarchies with no reloadable class, go straight to Class.getMethod.
   */
  public static Method getMethod(Class clazz, String name, Class[] paramTypes) throws NoSuchMethodException, ClassNotFoundException {
    StopWatchFactory stats = StopWatchFactory.start2("getMethod");
    StopWatchFactory.queryCount++;

    try {
      if (NameUtil.isReservedName(name)) {
        RebelState.enter();
        try {
          return clazz.getMethod(name, paramTypes);
        } finally {
          RebelState.exit();
        }
      }

      Collection superFirstClazzList = ReflectionHelper.getSuperFirstHierarchy(clazz);
      if (ClassRegistry2.anyReloadable(superFirstClazzList)) {
        MethodSignature sig = new MethodSignature(name, paramTypes);

        // Classes are scanned in the order getSuperFirstHierarchy returns them, and the first
        // class whose public declared view matches the signature wins. The match ignores the
        // return type; within one class the view already holds the narrowest return type.
        for (Iterator i = superFirstClazzList.iterator(); i.hasNext();) {
          Class subclazz = (Class)i.next();

          ClassRegistry2.isModifiedReloadable(subclazz);
          PublicDeclaredMethodCache methodCache;
				try {
					methodCache = getClassPublicDeclaredMethodCache(subclazz);
				} catch (final NoClassDefFoundError e) {
			        RebelLog.log("Could not get method " + name + DescriptorRenamer.describeParams(paramTypes) + " for " +
			                MiscUtil.identityToString(clazz) + ": Missing parameter or return type '" +
			                ReflectionHelper.getClassName(e) + "'" + (clazz == subclazz ? "" : " for " + MiscUtil.identityToString(subclazz)));
			        RebelLog.error(e);
					throw e;
				}
          Method result = methodCache.find(sig);
          if (result != null) {
            return result;
          }
        }

        // Reached when no class in the hierarchy declares a public match. The message is the class
        // name, a dot, the method name and the parameter text from DescriptorRenamer.
        throw new NoSuchMethodException(clazz.getName() + "." + name + DescriptorRenamer.describeParams(paramTypes));
      } else {
        RebelState.enter();
        try {
          return clazz.getMethod(name, paramTypes);
        } finally {
          RebelState.exit();
        }
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Returns null for non-reloadable classes, leaving the answer to the caller. For reloadable
   * classes the declared view answers. A miss throws NoSuchMethodException, except for reserved
   * names, which yield null.
   */
  public static Method getDeclaredMethod(Class clazz, String name, Class[] paramTypes) throws NoSuchMethodException, ClassNotFoundException {
    StopWatchFactory stats = StopWatchFactory.start2("getDeclaredMethod");
    StopWatchFactory.queryCount++;

    try {
      RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(clazz);
      if (ctx == null) {
        return null;
      } else {
        ctx.reloadIfModified(clazz);
        DeclaredMethodCache methodCache = getClassDeclaredMethodCache(clazz);
        Method result = methodCache.find(new MethodSignature(name, paramTypes));
        if (result != null) {
          return result;
        } else if (NameUtil.isReservedName(name)) {
          return null;
        } else {
          throw new NoSuchMethodException(clazz.getName() + "." + name + DescriptorRenamer.describeParams(paramTypes));
        }
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Finds the MethodInfo for a reflective Method by deriving the owning class's internal name and
   * a JVM descriptor. The descriptor is looked up in the current class of a reset ClassInfo, or in
   * the initial class otherwise. Returns null when there is no runtime or no ClassInfo.
   */
  public static MethodInfo getDescriptor(Method method) throws ClassNotFoundException {
    StopWatchFactory stats = StopWatchFactory.start2("getMethodDescriptor");

    try {
      ClassInfo clazz;
      String descriptor;
      String methodName;

      RebelState.enter();
      try {
        boolean versionedMethod = isVersioned(method);

        Class methodClass = method.getDeclaringClass();
        RebelContext ctx = ClassRegistry2.getRuntimeOf(methodClass);

        if (ctx == null) {
          return null;
        }

        String className;
        if (versionedMethod) {
          // Example: a versioned declaring class named p.Foo$$M$x gives p/Foo, the slash-separated
          // form passed to getClassInfoNamed.
          int pos = methodClass.getName().indexOf("$$M$");
          className = methodClass.getName().substring(0, pos).replace('.', '/');
        } else {
          className = methodClass.getName().replace('.', '/');
        }

        clazz = ctx.getClassInfoNamed(className);
        if (clazz == null) {
          return null;
        }

        Class[] paramTypes = method.getParameterTypes();
        // versioned methods other than constructors, initializers and static (__RS__) methods carry an extra first parameter
        int start = (!versionedMethod || NameUtil.isRebelClinit(method.getName()) || NameUtil.isRsName(method.getName()) ||
                                         NameUtil.isPythonConstructor(method.getName()) ? 0 : 1);
        // Worked example: a versioned method with parameters (Foo, int) returning String gives
        // "(I)Ljava/lang/String;" because start skips the first parameter. A non-versioned method
        // keeps every parameter.
        StringBuffer sb = new StringBuffer("(");
        for (int i = start; i < paramTypes.length; i++) {
          sb.append(DescriptorUtil.typeDescriptor(paramTypes[i]));
        }
        sb.append(')');
        sb.append(DescriptorUtil.typeDescriptor(method.getReturnType()));
        descriptor = sb.toString();

        methodName = method.getName();
      } finally {
        RebelState.exit();
      }

      // The ClassInfo is read after RebelState.exit; clazz, descriptor and methodName were
      // captured inside the block.
      if (clazz.isReset()) {
        return clazz.getCurrentClass().findMethod(methodName, descriptor);
      } else {
        return clazz.getInitialClass().findMethod(methodName, descriptor);
      }
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * True when the declaring class's name carries the marker that NameUtil.hasMethodMarker checks.
   */
  public static boolean isVersioned(Method method) {
    RebelState.enter();
    try {
      return NameUtil.hasMethodMarker(method.getDeclaringClass().getName());
    } finally {
      RebelState.exit();
    }
  }

  public static boolean isAbstract(Method method) {
    return Modifier.isAbstract(method.getModifiers());
  }

  /**
   * Applies Java access rules to methods of reloadable classes and, if the caller passes, makes
   * the method accessible. It returns without changes for non-reloadable classes, methods already
   * accessible, public methods of public classes, and an undetermined caller.
   */
  public static void checkAndSetAccessibility(Method method, Object owner) throws Throwable {
    Class methodClass = method.getDeclaringClass();
    if (!ClassRegistry2.isReloadable(methodClass)) {
      return;
    }

    if (method.isAccessible()) {
      return;
    }
    int methodModifiers = method.getModifiers();
    if (Modifier.isPublic(methodModifiers) && Modifier.isPublic(methodClass.getModifiers())) {
      return;
    }

    // The caller is taken at a fixed stack depth of 3, resolved against the method's class loader,
    // so the call chain leading here decides which frame counts as the caller.
    Class callerClass = ReflectionHelper.getCaller(3, methodClass.getClassLoader());
    if (callerClass == null) {
      return;
    }
    if (!ReflectionHelper.isAccessibleClass(callerClass, methodClass)) {
      throw new IllegalAccessException(
        "Class " + callerClass.getName() + " can not access " + methodClass.getName() + "!"
      );
    }

    // Rules for non-public members: private needs the same class; package access needs the same
    // package; protected from another package needs a subclass caller. For protected instance
    // methods the owner must also be non-null and an instance of the caller's class. Protected
    // access within the same package passes.
    if (!Modifier.isPublic(methodModifiers)) {
      if (Modifier.isPrivate(methodModifiers) && callerClass != methodClass) {
        throw new IllegalAccessException(
          "Class " + callerClass.getName() + " can not access the member" +
          " '" + method.getName() + "' of class " + methodClass.getName() + " with modifiers \"private\"!"
        );
      }
      if (!Modifier.isProtected(methodModifiers) && !AccessChecker.isSamePackage(callerClass, methodClass)) {
        throw new IllegalAccessException(
          "Class " + callerClass.getName() + " can not access the member" +
          " '" + method.getName() + "' of class " + methodClass.getName() + " with modifiers \"package\"!"
        );
      }
      if (Modifier.isProtected(methodModifiers) && !AccessChecker.isSamePackage(callerClass, methodClass)) {
        if (!methodClass.isAssignableFrom(callerClass)) {
          throw new IllegalAccessException(
            "Class " + callerClass.getName() + " can not access the member" +
            " '" + method.getName() + "' of class " + methodClass.getName() + " with modifiers \"protected\"!"
          );
        }
        // Example: caller Sub in another package, calling a protected instance method of Base on
        // an owner of exact type Base, fails here even though Sub extends Base.
        if (!Modifier.isStatic(methodModifiers) && (owner == null || !callerClass.isInstance(owner))) {
          throw new IllegalAccessException(
            "Class " + callerClass.getName() + " can not access the member" +
            " '" + method.getName() + "' of class " + methodClass.getName() + " with modifiers \"protected\"!"
          );
        }
      }
    }

    // Reached only when no check above threw.
    method.setAccessible(true);
  }

  /**
   * Turns a member-pool index into its selector key, then delegates to the String overload.
   */
  public static NoSuchMethodError resolveSelectorError(NoSuchMethodError original, String clazz, int index) {
    return resolveSelectorError(original, clazz, MemberPool.getKey(new Integer(index)));
  }

  /**
   * Builds clazz + '.' + selector. It returns a new error with that text when the original is
   * null, has no message, names one of the four selector methods, or already equals that text. Any
   * other original error is returned as it is. Example: clazz a/B with selector foo gives
   * "a/B.foo".
   */
  public static NoSuchMethodError resolveSelectorError(NoSuchMethodError original, String clazz, String selector) {
    String resolvedSelector = clazz + '.' + selector;
    if (original == null || (
        original.getMessage() == null ||
        original.getMessage().indexOf("__jr_selector__") != -1 ||
        original.getMessage().indexOf("__jr_static_selector__") != -1 ||
        original.getMessage().indexOf("__jr_init_selector__") != -1 ||
        original.getMessage().indexOf("__jr_super_selector__") != -1 ||
        original.getMessage().equals(resolvedSelector)
      )
    ) {
      return new NoSuchMethodError(resolvedSelector);
    }
    return original;
  }

  /**
   * The last step of an instance selector: a default method that a reload added to an interface of
   * the target's class runs from the interface's current version, whose static method takes the
   * receiver first. Without one, the resolved error is thrown.
   */
  public static Object invokeAddedDefault(NoSuchMethodError original, String clazz, int index, Object target, Object[] args) throws Throwable {
    // Breadth-first walk over the target's class, its superclasses and its interfaces; an
    // interface reached along several paths is inspected again. Only reloadable interfaces are
    // looked up.
    LinkedList types = new LinkedList(Collections.singleton(target.getClass()));
    while (!types.isEmpty()) {
      Class c = (Class) types.removeFirst();
      ClassInfo ci = c.isInterface() ? ClassRegistry2.getReloadableClass(c) : null;
      // The pool index supplies the method's name and descriptor, which are looked up in the
      // interface's current version.
      MethodInfo m = ci == null ? null : ci.getCurrentClass().findMethod(MemberPool.getKeyName(new Integer(index)), MemberPool.getKeyDescriptor(new Integer(index)));
      // A match must be an instance method with a body: any static, abstract or private bit rules
      // it out.
      if (m != null && (m.getAccess() & (Modifier.STATIC | Modifier.ABSTRACT | Modifier.PRIVATE)) == 0) {
        // a call without arguments passes null
        Object[] receiverAndArgs = new Object[args == null ? 1 : args.length + 1];
        // Example: target t with args [a, b] becomes [t, a, b], and null args give [t]. The static
        // method is then found through publicLookup on ci.loadClass(), using the descriptor
        // remapped with the interface's internal name and resolved in the interface's class
        // loader.
        receiverAndArgs[0] = target;
        if (args != null)
          System.arraycopy(args, 0, receiverAndArgs, 1, args.length);
        // a method handle, as Method.invoke of a versioned method is redirected to MethodLookup.invoke
        return MethodHandles.publicLookup().findStatic(ci.loadClass(), m.getName(),
          MethodType.fromMethodDescriptorString(m.remap(c.getName().replace('.', '/')).getDescriptor(), ci.getClassLoader()))
          .invokeWithArguments(receiverAndArgs);
      }
      // The superclass is queued before the interfaces, each appended to the tail.
      if (c.getSuperclass() != null)
        types.add(c.getSuperclass());
      types.addAll(Arrays.asList(c.getInterfaces()));
    }
    // No added default method was found in the hierarchy, so the resolved selector error is
    // thrown.
    throw resolveSelectorError(original, clazz, index);
  }

  /**
   * Calls method on target with args for a reloadable declaring class. Non-static, non-private
   * methods first look for an implementation in the classes between the target's runtime class and
   * methodClass. Otherwise, or when none qualifies, the call goes through a selector method on
   * methodClass with an interned key for the name and descriptor.
   */
  public static Object invoke(Method method, Object target, Object[] args) throws Throwable {
    StopWatchFactory stats = StopWatchFactory.start2("invoke");
    try {
      Class methodClass = method.getDeclaringClass();
      RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(method.getDeclaringClass());
      Class[] paramTypes = method.getParameterTypes();
      Class returnType = method.getReturnType();

      int modifiers = method.getModifiers();
      boolean isStatic = Modifier.isStatic(modifiers);
      boolean isPrivate = Modifier.isPrivate(modifiers);
      // Kept for the package checks below: a package-private method only counts as overridden by a
      // package-private method in a class of the same package.
      boolean isDefaultModifiers = isDefaultAccess(modifiers);
      String methodName = method.getName();
      String methodDescriptor = DescriptorUtil.methodDescriptor(method);
      // Static and private methods cannot be overridden, so only the remaining methods search the
      // target's hierarchy.
      boolean tryToCallSuperMethod =  !isStatic && !isPrivate;

      // look for an overriding implementation in the target's class hierarchy and call it directly
      if (tryToCallSuperMethod) {
        // Walks from the target's runtime class up to, but excluding, methodClass, and only while
        // each class is a subtype of methodClass; continue moves on to the superclass. target must
        // be non-null here.
        for (Class c = target.getClass(); c != null && c != methodClass && methodClass.isAssignableFrom(c); c = c.getSuperclass()) {
          ClassInfo ci = ClassRegistry2.getReloadableClass(c);
          if (ci != null) {
            MethodInfo mi = ci.getCurrentClass().findMethod(methodName, methodDescriptor);
            MethodInfo smi = ci.getSuperMethods().findMethod(methodName, methodDescriptor);
            // A method present in mi but absent from smi means the current version of c adds it. A
            // non-static one that passes the package rule ends the walk and falls to the selector
            // call below; otherwise the walk moves upward.
            if (mi != null && smi == null) {
              // implementation of method was added
              // 1. It should not be static
              // 2. If methodClass has default access specifier (package private) then only in classes which have same package
              if (!Modifier.isStatic(mi.getAccess()) && !(isDefaultModifiers && isDefaultAccess(mi.getAccess()) && methodClass.getPackage() != c.getPackage())) {
                break;
              }
              continue;
            }
            // implementation of method exists
            // 1. It should not be static
            // 2. If methodClass has default access specifier (package private) then only in classes which have same package
            // 3. It should not be private
            if (smi == null || Modifier.isStatic(smi.getAccess()) || Modifier.isPrivate(smi.getAccess()) ||
                (isDefaultModifiers && isDefaultAccess(smi.getAccess()) && methodClass.getPackage() != c.getPackage())) {
              continue;
            }
          }
          // Classes not tracked by ClassRegistry2, and tracked ones that passed the checks, are
          // searched reflectively by name, parameter types and return type. The modifiers of the
          // found Method are checked again with the same static, private and package rules.
          try {
            Method m;
            int methodModifiers;
            RebelState.enter();
            try {
              m = AccessChecker.findDeclaredMethod(c, methodName, paramTypes, returnType);
              methodModifiers = m.getModifiers();
            } finally {
              RebelState.exit();
            }
            if (!Modifier.isStatic(methodModifiers) && !Modifier.isPrivate(methodModifiers) && !(isDefaultModifiers && isDefaultAccess(methodModifiers) && methodClass.getPackage() != c.getPackage())) {
              // The stopwatch stops before the direct call, so the called method's own run is not
              // counted.
              if (stats != null) {
                stats.stop();
              }
              m.setAccessible(true);
              // Exceptions thrown by the called method arrive wrapped in
              // InvocationTargetException, as Method.invoke does.
              return m.invoke(target, args);
            }
          } catch (NoSuchMethodException e) {
            // ignored
          }
        }
      }

      // Static methods use one shared selector name and other instance methods another. Private
      // methods use a name that NameUtil builds from the declaring class's internal name.
      String selectorMethodName;;
      if (isStatic) {
        selectorMethodName = "__jr_static_selector__";
      }
      else if (isPrivate) {
        selectorMethodName = NameUtil.makePrivateSelector(methodClass.getName().replace('.', '/'));
      }
      else {
        selectorMethodName = "__jr_selector__";
      }

      RebelState.enter();
      Method invokerMethod;
      try {
        // The selector is declared on methodClass with parameters (int, Object[]), whose types are
        // loaded through the runtime's class loader, so ctx must be non-null on this path.
        invokerMethod = methodClass.getDeclaredMethod(
          selectorMethodName, DescriptorRenamer.loadClasses(
                                DescriptorUtil.getArgumentTypes("(I[Ljava/lang/Object;)Ljava/lang/Object;"),
                                ctx.getClassLoader()
                              )
        );
      } finally {
        RebelState.exit();
      }

      if (stats != null) {
        stats.stop();
      }
      invokerMethod.setAccessible(true);
      // MemberPool.internKey turns the name and descriptor into the int the selector takes. For
      // the static selector, Method.invoke ignores the target argument.
      return invokerMethod.invoke(target, MemberPool.internKey(methodName, methodDescriptor), args);
    } finally {
      if (stats != null) {
        stats.stop();
      }
    }
  }

  /**
   * Package access means none of the private, protected or public bits is set.
   */
  private static boolean isDefaultAccess(int modifiers) {
    return !(Modifier.isPrivate(modifiers) || Modifier.isProtected(modifiers) || Modifier.isPublic(modifiers));
  }

  /**
   * Prefers the access flags from getDescriptor, which uses the current class of a reset
   * ClassInfo, so a reloaded method reports its current modifiers. Falls back to the reflective
   * value when getDescriptor returns null.
   */
  public static int getModifiers(Method m) throws ClassNotFoundException {
    MethodInfo d = getDescriptor(m);
    if (d == null) {
      try {
        RebelState.enter();
        return m.getModifiers();
      } finally {
        RebelState.exit();
      }
    } else {
      return d.getAccess();
    }
  }

  /**
   * Tests the synthetic bit on the reflective modifiers only; no reload metadata is consulted.
   */
  public static boolean isSynthetic(Method m) throws ClassNotFoundException {
    return ((m.getModifiers() & 0x00001000 /* Constant.ACC_SYNTHETIC */) != 0);
  }

  /**
   * Maps a versioned class back by cutting its name at "$$M$" and loading that prefix through c's
   * own loader; other classes are returned unchanged. Example: p.Foo$$M$x loads p.Foo.
   */
  public static Class getDeclaringClass(Class c, Method m) throws ClassNotFoundException {
    String className = c.getName();

    int pos = className.indexOf("$$M$");
    if (pos == -1) {
      return c;
    }
    return c.getClassLoader().loadClass(className.substring(0, pos));
  }

  /**
   * Example: "run__RS__" becomes the interned "run"; names without the suffix are returned as
   * passed.
   */
  public static String getName(String methodName, Method m) {
    if (!methodName.endsWith("__RS__")) {
      return methodName;
    }
    return methodName.substring(0, methodName.length() - "__RS__".length()).intern();
  }

  /**
   * Drops the first parameter, e.g. (X, int) becomes (int). Constructors, static initializers,
   * static (__RS__), abstract and native methods are returned unchanged.
   */
  public static Class[] getParameterTypes(Class[] reflectParameterTypes, Method m) throws ClassNotFoundException {
    String methodName;
    RebelState.enter();
    try {
      methodName = m.getName();
    } finally {
      RebelState.exit();
    }
    // These name and modifier checks mirror the ones getParameterAnnotations applies.
    int methodModifiers = m.getModifiers();
    if(NameUtil.isPythonConstructor(methodName) || NameUtil.isRebelClinit(methodName) || NameUtil.isRsName(methodName) ||
       Modifier.isAbstract(methodModifiers) || Modifier.isNative(methodModifiers)) {
      // these keep their parameter list unchanged
      return reflectParameterTypes;
    }

    Class[] parameterTypes = new Class[reflectParameterTypes.length - 1];
    System.arraycopy(reflectParameterTypes, 1, parameterTypes, 0, parameterTypes.length);

    return parameterTypes;
  }

  /**
   * Generic parameter types use the same version selection as getAnnotation, and keep the
   * reflective array when the latest Method is m itself.
   */
  public static Type[] getGenericParameterTypes(Type[] reflectParameterTypes, Method m) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(m.getDeclaringClass());
    if (ctx == null) {
      return reflectParameterTypes;
    } else {
      ctx.reloadIfModified(m.getDeclaringClass());
      ClassInfo clazzInfo = ctx.getClassInfo2(m.getDeclaringClass());
      if (!clazzInfo.isReset()) {
        return reflectParameterTypes;
      } else {
        Method lastM = getMethodLastVersion(m);
        if (lastM != null && lastM != m) {
          return lastM.getGenericParameterTypes();
        } else {
          return reflectParameterTypes;
        }
      }
    }
  }

  /**
   * Type variables use the same version selection, and keep the reflective array when the latest
   * Method is m itself.
   */
  public static TypeVariable[] getTypeParameters(TypeVariable[] reflectTypeVariables, Method m) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(m.getDeclaringClass());
    if (ctx == null) {
      return reflectTypeVariables;
    } else {
      ctx.reloadIfModified(m.getDeclaringClass());
      ClassInfo clazzInfo = ctx.getClassInfo2(m.getDeclaringClass());
      if (!clazzInfo.isReset()) {
        return reflectTypeVariables;
      } else {
        Method lastM = getMethodLastVersion(m);
        if (lastM != null && lastM != m) {
          return lastM.getTypeParameters();
        } else {
          return reflectTypeVariables;
        }
      }
    }
  }

  /**
   * Chooses the source of a method's generic signature. Classes from the bootstrap loader (null
   * loader) use registered ClassBytes when present, yielding null if the method is missing there.
   * Other classes use the current or initial ClassInfo. The reflective string is kept when the
   * class is not reloadable, is versioned, or lacks the method.
   */
  public static String getGenericSignature(String reflectGenericSignature, Method m) {
    Class declaringClass = m.getDeclaringClass();
    if (declaringClass.getClassLoader() == null) {
      ClassBytes cb = ClassBytesRegistry.lookup(declaringClass);
      if (cb != null) {
        MethodInfo mi = cb.findMethod(m.getName(), DescriptorUtil.methodDescriptor(m));
        return mi != null ? mi.getSignature() : null;
      } else {
        return reflectGenericSignature;
      }
    } else {
      RebelContext ctx = ClassRegistry2.getRuntimeOf(declaringClass);
      if (ctx == null) {
        return reflectGenericSignature;
      } else {
        if (isVersioned(m)) {
          return reflectGenericSignature;
        }
        ClassInfo clazzInfo = ctx.getClassInfo2(declaringClass);
        MethodInfo mi = (clazzInfo.isReset() ? clazzInfo.getCurrentClass() : clazzInfo.getInitialClass()).findMethod(m.getName(), DescriptorUtil.methodDescriptor(m));
        if (mi != null) {
          return mi.getSignature();
        } else {
          return reflectGenericSignature;
        }
      }
    }
  }

  /**
   * Exception types use the same version selection as getAnnotation.
   */
  public static Class[] getExceptionTypes(Method m) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(m.getDeclaringClass());
    if (ctx == null) {
      return getExceptionTypesInMonitor(m);

    } else {
      ctx.reloadIfModified(m.getDeclaringClass());
      ClassInfo clazzInfo = ctx.getClassInfo2(m.getDeclaringClass());
      if (!clazzInfo.isReset()) {
        return getExceptionTypesInMonitor(m);
      }

      Method lastM = getMethodLastVersion(m);
      if (lastM != null) {
        return getExceptionTypesInMonitor(lastM);
      } else {
        return getExceptionTypesInMonitor(m);    // FIXME log error?
      }
    }
  }

  /**
   * Reads exception types inside RebelState, with exit in finally.
   */
  public static Class[] getExceptionTypesInMonitor(Method m) {
    try {
      RebelState.enter();
      return m.getExceptionTypes();
    } finally {
      RebelState.exit();
    }
  }

  /**
   * Builds text in the format of Method.toString: masked modifiers, "default " for default
   * methods, return type, declaring class and name, parameters separated by commas without spaces,
   * then a throws list of binary names. Example: "public static int p.A.f(int,java.lang.String)
   * throws java.io.IOException". Any exception becomes "<" + e + ">" instead of propagating.
   */
  public static String toString(Method method) {
    try {
      StringBuffer sb = new StringBuffer();
      int mod = method.getModifiers() & MODIFIER_MASK;
      if (mod != 0) {
        sb.append(Modifier.toString(mod))
          .append(" ");
      }
      if (method.isDefault())
        sb.append("default ");
      sb.append(ReflectionHelper.getTypeName(method.getReturnType()))
        .append(" ");
      sb.append(ReflectionHelper.getTypeName(method.getDeclaringClass()))
        .append(".");
      sb.append(method.getName())
        .append("(");
      Class[] params = method.getParameterTypes();
      for (int j = 0; j < params.length; j++) {
        sb.append(ReflectionHelper.getTypeName(params[j]));
        if (j < (params.length - 1))
          sb.append(",");
      }
      sb.append(")");
      Class[] exceptions = method.getExceptionTypes();
      if (exceptions.length > 0) {
        sb.append(" throws ");
        for (int k = 0; k < exceptions.length; k++) {
          sb.append(exceptions[k].getName());
          if (k < (exceptions.length - 1))
            sb.append(",");
        }
      }
      return sb.toString();
    } catch (Exception e) {
      return "<" + e + ">";
    }
  }

  /**
   * Uses the same formula as Method.hashCode, so overloads share a hash and equals tells them
   * apart.
   */
  public static int hashCode(Method method) {
    Class declaringClass = method.getDeclaringClass();
    return declaringClass.getName().hashCode() ^ method.getName().hashCode();
  }

  /**
   * Applies the same test as Method.equals: the same declaring class, equal names, equal return
   * types, and identical parameter classes in order. A null or non-Method obj gives false.
   */
  public static boolean equals(Method method, Object obj) {
    if (obj != null && obj instanceof Method) {
      Method other = ((Method) obj);
      if ((method.getDeclaringClass() == other.getDeclaringClass())
        && (method.getName().equals(other.getName()))) {
        if (!method.getReturnType().equals(other.getReturnType()))
          return false;
        Class[] params1 = method.getParameterTypes();
        Class[] params2 = other.getParameterTypes();
        if (params1.length == params2.length) {
          for (int i = 0; i < params1.length; i++) {
            if (params1[i] != params2[i])
              return false;
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Keeps only the flags Modifier.toString should print for a method. The bridge and varargs bits
   * share values with volatile and transient and would otherwise print as those.
   */
  private static final int MODIFIER_MASK = Modifier.PUBLIC | Modifier.PROTECTED
    | Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL
    | Modifier.SYNCHRONIZED | Modifier.NATIVE | Modifier.ABSTRACT;

  /**
   * Keyed weakly by Class, so a collected class loses its entry. Values are SoftReferences that
   * the collector may clear under memory pressure, after which the next access rebuilds them.
   * Synchronization covers single calls only, not the get-then-put pairs above.
   */
  static Map globalClassToDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());
  static Map globalClassToPublicMethodCache = Collections.synchronizedMap(new WeakHashMap());
  static Map globalClassToPublicDeclaredMethodCache = Collections.synchronizedMap(new WeakHashMap());

}
