package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Constructor reflection on reloadable classes, called from the rewritten java.lang.Class and
 * java.lang.reflect.Constructor: the constructors a class has now, without the ones the agent
 * generated (those taking a ConstructorMarker). ConstructorCacheClassListener empties the cache on
 * reload.
 */
public class ConstructorCacheRegistry {
  static Map globalClassToConstructorCache = Collections.synchronizedMap(new WeakHashMap());

  private static Constructor constructorFactory;

  static {
    ReloaderFactory.getInstance().addClassReloadListener(new ConstructorCacheClassListener());
  }

  public static Constructor[] getDeclaredConstructors(Constructor[] constructors, Class clazz) throws ClassNotFoundException {
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(clazz);
    if (ctx == null)
      return constructors;
    ctx.reloadIfModified(clazz);
    Constructor[] cached = (Constructor[]) globalClassToConstructorCache.get(clazz);
    if (cached == null) {
      ClassInfo ci = ctx.getClassInfo2(clazz);
      ClassBytes shape = ci.isReset() ? ci.getCurrentClass() : ci.getInitialClass();
      List result = new ArrayList();
      Set present = new HashSet();
      for (int i = 0; i < constructors.length; i++) {
        String desc = DescriptorUtil.getConstructorDescriptor(constructors[i]);
        present.add(desc);
        if (!isGenerated(constructors[i]) && shape.getConstructor(desc) != null)
          result.add(constructors[i]);
      }
      // A constructor added by a reload has no counterpart in the proxy: it is listed as a
      // constructor of the versioned class and created through the marker constructor.
      if (ci.isReset()) {
        for (Iterator i = shape.getConstructors().iterator(); i.hasNext();) {
          MethodInfo mi = (MethodInfo) i.next();
          if (!present.contains(mi.getDescriptor()))
            result.add(newConstructor(ci.loadClass(), mi, clazz.getClassLoader()));
        }
      }
      cached = (Constructor[]) result.toArray(new Constructor[result.size()]);
      globalClassToConstructorCache.put(clazz, cached);
    }
    return (Constructor[]) cached.clone();
  }

  public static Constructor[] getConstructors(Class clazz) throws ClassNotFoundException {
    Constructor[] all = getDeclaredConstructors(declaredConstructors(clazz), clazz);
    List result = new ArrayList();
    for (int i = 0; i < all.length; i++) {
      if (Modifier.isPublic(all[i].getModifiers()))
        result.add(all[i]);
    }
    return (Constructor[]) result.toArray(new Constructor[result.size()]);
  }

  public static Constructor getDeclaredConstructor(Class clazz, Class[] parameterTypes) throws ClassNotFoundException, NoSuchMethodException {
    return find(getDeclaredConstructors(declaredConstructors(clazz), clazz), clazz, parameterTypes);
  }

  public static Constructor getConstructor(Class clazz, Class[] parameterTypes) throws ClassNotFoundException, NoSuchMethodException {
    return find(getConstructors(clazz), clazz, parameterTypes);
  }

  private static Constructor find(Constructor[] constructors, Class clazz, Class[] parameterTypes) throws NoSuchMethodException {
    Class[] params = parameterTypes == null ? new Class[0] : parameterTypes;
    for (int i = 0; i < constructors.length; i++) {
      if (Arrays.equals(constructors[i].getParameterTypes(), params))
        return constructors[i];
    }
    throw new NoSuchMethodException(clazz.getName() + ".<init>" + DescriptorRenamer.describeParams(params));
  }

  private static Constructor newConstructor(Class versioned, MethodInfo mi, ClassLoader loader) throws ClassNotFoundException {
    Class[] params = DescriptorRenamer.loadClasses(DescriptorUtil.getArgumentTypes(mi.getDescriptor()), loader);
    RebelState.enter();
    try {
      if (constructorFactory == null) {
        Constructor factory = Constructor.class.getDeclaredConstructor(new Class[] { Class.class, Class[].class, Class[].class,
            Integer.TYPE, Integer.TYPE, String.class, byte[].class, byte[].class });
        factory.setAccessible(true);
        constructorFactory = factory;
      }
      return (Constructor) constructorFactory.newInstance(new Object[] { versioned, params, new Class[0],
          Integer.valueOf(mi.getAccess() & 0xFFFF & ~0x1000), Integer.valueOf(-1), mi.getSignature(), null, null });
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    finally {
      RebelState.exit();
    }
  }

  private static Constructor[] declaredConstructors(Class clazz) {
    RebelState.enter();
    try {
      return clazz.getDeclaredConstructors();
    }
    finally {
      RebelState.exit();
    }
  }

  private static boolean isGenerated(Constructor c) {
    Class[] params = c.getParameterTypes();
    for (int i = 0; i < params.length; i++) {
      if (params[i] == ConstructorMarker.class)
        return true;
    }
    return false;
  }

  /**
   * The modifiers of the current version of the constructor; okModifiers when it has none.
   */
  public static int getModifiers(int okModifiers, Constructor c) throws ClassNotFoundException {
    MethodInfo mi = currentInfo(c);
    return mi == null ? okModifiers : mi.getAccess() & 0xFFFF & ~0x1000;
  }

  private static MethodInfo currentInfo(Constructor c) throws ClassNotFoundException {
    Class clazz = c.getDeclaringClass();
    RebelContext ctx = ClassRegistry2.getRuntimeIfReloadable(clazz);
    if (ctx == null)
      return null;
    ctx.reloadIfModified(clazz);
    ClassInfo ci = ctx.getClassInfo2(clazz);
    if (!ci.isReset())
      return null;
    return ci.getCurrentClass().getConstructor(DescriptorUtil.getConstructorDescriptor(c));
  }

  /**
   * Constructors of a reloadable class are public in the proxy; the access of the current version
   * is checked for the caller instead.
   */
  public static void checkAndSetAccessibility(Constructor c) throws Throwable {
    Class clazz = c.getDeclaringClass();
    if (!ClassRegistry2.isReloadable(clazz) || c.isAccessible())
      return;
    int modifiers = c.getModifiers();
    if (Modifier.isPublic(modifiers) && Modifier.isPublic(clazz.getModifiers()))
      return;
    Class invokerClass = ReflectionHelper.getCaller(4, clazz.getClassLoader());
    if (invokerClass == null)
      return;
    if (!ReflectionHelper.isAccessibleClass(invokerClass, clazz)
        || !AccessChecker.isMemberAccessible(modifiers, invokerClass, clazz, false))
      throw new IllegalAccessException("Class " + invokerClass.getName() + " can not access a member of class " + clazz.getName() + " with modifiers \"" + Modifier.toString(modifiers) + "\"");
    RebelState.enter();
    try {
      c.setAccessible(true);
    }
    finally {
      RebelState.exit();
    }
  }

  /**
   * Called for versioned constructors only: the proxy's marker constructor runs the current
   * version of the constructor.
   */
  public static Object newInstance(Constructor c, Object[] args) throws Throwable {
    checkAndSetAccessibility(c);
    Class clazz = getDeclaringClass(c.getDeclaringClass(), c);
    Constructor marker;
    RebelState.enter();
    try {
      marker = clazz.getDeclaredConstructor(new Class[] { ConstructorMarker.class, Integer.TYPE, Object[].class });
      marker.setAccessible(true);
    }
    finally {
      RebelState.exit();
    }
    return marker.newInstance(new Object[] { null, MemberPool.internKey("<init>", DescriptorUtil.getConstructorDescriptor(c)),
        args == null ? new Object[0] : args });
  }

  public static Class getDeclaringClass(Class clazz, Constructor c) throws ClassNotFoundException {
    return FieldAccess.getDeclaringClass(clazz, null);
  }

  public static Class[] getExceptionTypes(Constructor c) throws ClassNotFoundException {
    RebelState.enter();
    try {
      MethodInfo mi = currentInfo(c);
      if (mi == null || mi.getExceptions() == null)
        return c.getExceptionTypes();
      String[] names = mi.getExceptions();
      Class[] result = new Class[names.length];
      for (int i = 0; i < names.length; i++)
        result[i] = Class.forName(names[i].replace('/', '.'), false, c.getDeclaringClass().getClassLoader());
      return result;
    }
    finally {
      RebelState.exit();
    }
  }

  public static Type[] getGenericParameterTypes(Type[] types, Constructor c) throws ClassNotFoundException {
    Constructor latest = lastVersion(c);
    return latest == null || latest == c ? types : latest.getGenericParameterTypes();
  }

  /**
   * The constructor of the same parameters that the class lists now, or null when the class is
   * not reloadable or lists none.
   */
  private static Constructor lastVersion(Constructor c) throws ClassNotFoundException {
    Class clazz = c.getDeclaringClass();
    if (!ClassRegistry2.isReloadable(clazz))
      return null;
    try {
      return getDeclaredConstructor(clazz, c.getParameterTypes());
    }
    catch (NoSuchMethodException e) {
      return null;
    }
  }

  public static String getGenericSignature(String signature, Constructor c) throws ClassNotFoundException {
    MethodInfo mi = currentInfo(c);
    return mi == null ? signature : mi.getSignature();
  }

  public static TypeVariable[] getTypeParameters(TypeVariable[] variables, Constructor c) throws ClassNotFoundException {
    Constructor latest = lastVersion(c);
    return latest == null || latest == c ? variables : latest.getTypeParameters();
  }

  public static Annotation getAnnotation(Constructor c, Class annotationType) {
    RebelState.enter();
    try {
      return c.getAnnotation(annotationType);
    }
    finally {
      RebelState.exit();
    }
  }

  public static Annotation[] getDeclaredAnnotations(Constructor c) {
    RebelState.enter();
    try {
      return c.getDeclaredAnnotations();
    }
    finally {
      RebelState.exit();
    }
  }

  public static Annotation[][] getParameterAnnotations(Constructor c) {
    RebelState.enter();
    try {
      return c.getParameterAnnotations();
    }
    finally {
      RebelState.exit();
    }
  }

  public static String toString(Constructor c) {
    int mod = c.getModifiers();
    StringBuffer sb = new StringBuffer();
    if (mod != 0)
      sb.append(Modifier.toString(mod)).append(' ');
    sb.append(ReflectionHelper.getTypeName(c.getDeclaringClass())).append('(');
    Class[] params = c.getParameterTypes();
    for (int i = 0; i < params.length; i++) {
      if (i > 0)
        sb.append(',');
      sb.append(ReflectionHelper.getTypeName(params[i]));
    }
    return sb.append(')').toString();
  }

  public static int hashCode(Constructor c) {
    return c.getDeclaringClass().getName().hashCode();
  }

  public static boolean equals(Constructor c, Object o) {
    if (!(o instanceof Constructor))
      return false;
    Constructor other = (Constructor) o;
    return c.getDeclaringClass() == other.getDeclaringClass()
      && Arrays.equals(c.getParameterTypes(), other.getParameterTypes());
  }

  public static boolean isVersioned(Constructor c) {
    RebelState.enter();
    try {
      return NameUtil.hasMethodMarker(c.getDeclaringClass().getName());
    }
    finally {
      RebelState.exit();
    }
  }
}
