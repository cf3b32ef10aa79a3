/*
 * Reflective field lookups that stay correct across class reloads. Each public static entry point
 * checks whether the declaring class is reloadable, reloads it if it has changed, and answers from
 * per-class caches. These caches are built from the reflected fields and from the class-info
 * records of the initial and current versions. Three caches (declared, public including inherited,
 * and public declared-only) each map a Class weakly to a SoftReference. Entries therefore vanish
 * when the class is collected or memory runs short, and they are rebuilt on demand;
 * FieldCacheClearListener drops them on class events. Direct JVM reflection calls run between
 * RebelState.enter and exit. Field values are read and written through a JrFieldValues object,
 * fetched by invoking a method found by name on the declaring class.
 */
package com.talnolio.javarebel;

import java.lang.annotation.Annotation;
import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * Reload-aware replacements for the reflective field methods.
 */
public class FieldAccess {

	/**
	 * Declared-field caches keyed by Class. The weak key lets a collected class drop out, and each
	 * value is a SoftReference to a DeclaredFieldCache.
	 */
	static Map globalClassToDeclaredFieldCache = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Public-field caches, inherited fields included, per Class. A class event clears this entry
	 * for the class and for every cached subtype.
	 */
	static Map globalClassToPublicFieldCache = Collections.synchronizedMap(new WeakHashMap());

	/**
	 * Per-class maps of only the class's own public fields, read by getField as it walks the
	 * hierarchy.
	 */
	static Map globalClassToPublicDeclaredFieldCache = Collections.synchronizedMap(new WeakHashMap());
	static {
		// Registered once when FieldAccess is initialized, so every cache above is invalidated on
		// class events from then on.
		ReloaderFactory.getInstance().addClassReloadListener(new FieldCacheClearListener());
	}
	/**
	 * Returns the stored view, or builds and stores a new one when none exists or its soft
	 * reference has been cleared.
	 */
	public static DeclaredFieldCache getClassDeclaredFieldCache(Class clazz) throws ClassNotFoundException {
		SoftReference fieldsCacheReference = (SoftReference) globalClassToDeclaredFieldCache.get(clazz);
		DeclaredFieldCache fieldsCache = null;
		if (fieldsCacheReference != null) {
			fieldsCache = (DeclaredFieldCache) fieldsCacheReference.get();
		}
		if (fieldsCache == null) {
			fieldsCache = makeClassDeclaredFieldCache(clazz);
			globalClassToDeclaredFieldCache.put(clazz, new SoftReference(fieldsCache));
		}
		return fieldsCache;
	}

	/**
	 * Same lookup-or-build pattern as the declared cache, for the public-field cache.
	 */
	private static PublicFieldCache getClassPublicFieldCache(Class clazz) throws ClassNotFoundException {
		SoftReference fieldsCacheReference = (SoftReference) globalClassToPublicFieldCache.get(clazz);
		PublicFieldCache fieldsCache = null;
		if (fieldsCacheReference != null) {
			fieldsCache = (PublicFieldCache) fieldsCacheReference.get();
		}
		if (fieldsCache == null) {
			fieldsCache = makeClassPublicFieldCache(clazz);
			globalClassToPublicFieldCache.put(clazz, new SoftReference(fieldsCache));
		}
		return fieldsCache;
	}
	
	/**
	 * Same lookup-or-build pattern, for the declared-only public cache.
	 */
	private static PublicDeclaredFieldCache getClassPublicDeclaredFieldCache(Class clazz) throws ClassNotFoundException {
		SoftReference fieldsCacheReference = (SoftReference) globalClassToPublicDeclaredFieldCache.get(clazz);
		PublicDeclaredFieldCache fieldsCache = null;
		if (fieldsCacheReference != null) {
			fieldsCache = (PublicDeclaredFieldCache) fieldsCacheReference.get();
		}
		if (fieldsCache == null) {
			fieldsCache = makeClassPublicDeclaredFieldCache(clazz);
			globalClassToPublicDeclaredFieldCache.put(clazz, new SoftReference(fieldsCache));
		}
		return fieldsCache;
	}

	/**
	 * Indexes only the public fields declared on clazz itself, by name and in declaration order;
	 * inherited ones are found by the caller walking the hierarchy.
	 */
	private static PublicDeclaredFieldCache makeClassPublicDeclaredFieldCache(Class clazz) {
		StopWatchFactory cls = StopWatchFactory.start2("makeClassPublicDeclaredFieldCache");
		StopWatchFactory.makeCount++;
		try {
		    Map fieldsByName = new LinkedHashMap();
		    Field[] fields = clazz.getDeclaredFields();
		    for (int i = 0; i < fields.length; i++) {
		      if (Modifier.isPublic(fields[i].getModifiers()))
		        fieldsByName.put(fields[i].getName(), fields[i]);
		    }
		    return new PublicDeclaredFieldCache(fieldsByName);
		}
		finally {
			if (cls != null) cls.stop();
		}
	}

	private static DeclaredFieldCache makeClassDeclaredFieldCache(Class clazz) throws ClassNotFoundException {
		StopWatchFactory cls = StopWatchFactory.start2("makeClassDeclaredFieldCache");
		StopWatchFactory.makeCount++;
		try {
		    ClassInfo ci = ClassRegistry2.getReloadableClass(clazz);
		    Field[] rFields;
		    // Every reflective call here pairs RebelState.enter with exit in a finally block.
		    RebelState.enter();
		    try {
				rFields = clazz.getDeclaredFields();
		    }
			finally {
			    RebelState.exit();
			}

		    // Not reset: keep only reflected fields whose name and descriptor also appear in the
		    // initial class info, so fields absent from the initial version stay hidden. The
		    // older-field map is left empty.
		    if (!ci.isReset()) {
		    	Map fieldsByKey = new LinkedHashMap();
		        for (int i = 0; i < rFields.length; i++)
		        {
		          if (ci.getInitialClass().getField(rFields[i].getName(), DescriptorUtil.toDescriptor(rFields[i].getType())) == null)
		            continue;
		          // A serialVersionUID whose modifiers carry bit 0x1000 is left out.
		          if ((rFields[i].getName().equals("serialVersionUID")) && ((rFields[i].getModifiers() & 0x1000) != 0))
		            continue;
		          fieldsByKey.put(new FieldKey(rFields[i]), rFields[i]);
		        }
		    	return new DeclaredFieldCache(fieldsByKey, new HashMap());
		    }

		    // Reset: the fields of the class returned by loadClass are compared with the reflected
		    // ones.
		    Field[] oFields = ci.loadClass().getDeclaredFields();
		    Map fieldsByKey = new LinkedHashMap();
		    Map oFieldsByKey = new LinkedHashMap();
			for (int i = 0; i < rFields.length; i++)
			{
			  fieldsByKey.put(new FieldKey(rFields[i]), rFields[i]);
			}
			for (int i = 0; i < oFields.length; i++)
			{
			  // Names in ExcludedNames.RESERVED_FIELD_NAMES never reach the result.
			  if (!ExcludedNames.RESERVED_FIELD_NAMES.contains(oFields[i].getName()))
			    oFieldsByKey.put(new FieldKey(oFields[i]), oFields[i]);
			}
			// Copy of every non-reserved loaded field taken before filtering; it becomes the
			// cache's field map that getFieldLastVersion reads.
			LinkedHashMap oldFields = new LinkedHashMap(oFieldsByKey);
			// A reflected field survives only if a loaded field has an equal FieldKey, meaning the
			// same name, declaring class and type.
			fieldsByKey.keySet().retainAll(oFieldsByKey.keySet());

		    // Loaded fields that the initial version also has, with the same static-ness, are
		    // dropped here. Fields new since the initial version, or whose static modifier
		    // differs, stay and are added to the result. For example, a field that was static at
		    // first and is an instance field now is kept.
		    Iterator iter = oFieldsByKey.entrySet().iterator();
		    while (iter.hasNext())
		    {
		      Map.Entry entry = (Map.Entry)iter.next();
		      FieldKey key = (FieldKey)entry.getKey();
		      Field oField = (Field)entry.getValue();

		      FieldInfo oFi = ci.getCurrentClass().getField(oField.getName(), DescriptorUtil.toDescriptor(oField.getType()));
		      FieldInfo cFi = ci.getInitialClass().getField(oField.getName(), DescriptorUtil.toDescriptor(oField.getType()));
		      if ((cFi == null) || (Modifier.isStatic(cFi.getAccess()) != Modifier.isStatic(oFi.getAccess())))
		        continue;
		      iter.remove();
		    }
		    fieldsByKey.putAll(oFieldsByKey);
		    return new DeclaredFieldCache(fieldsByKey, oldFields);
		}
		finally {
			if (cls != null) cls.stop();
		}
	}

	/**
	 * Looks up fld's FieldKey in the older-field map of its declaring class's cache. The result is
	 * null when the key is absent, which includes every not-reset class, since that map is then
	 * empty.
	 */
	private static Field getFieldLastVersion(Field fld) throws ClassNotFoundException {
		Class testClazz = fld.getDeclaringClass();
		DeclaredFieldCache fieldsCache = getClassDeclaredFieldCache(testClazz);
		Map fieldsByKey = fieldsCache.getFieldMap();
		Field f = (Field) fieldsByKey.get(new FieldKey(fld));
		if (f == null)
			return null;
 
		return f;
	} 

	/**
	 * If any class in the interface-first hierarchy is reloadable, it collects public declared
	 * fields class by class in that order, so a name can appear more than once. Otherwise it uses
	 * the JVM's getFields.
	 */
	private static PublicFieldCache makeClassPublicFieldCache(Class clazz) {
		StopWatchFactory cls = StopWatchFactory.start2("makeClassPublicFieldCache");
		StopWatchFactory.makeCount++;
		try {
		    Collection interfaceFirstHierarchy = ReflectionHelper.getInterfaceFirstHierarchy(clazz);
		    List fields = null;
		    if (ClassRegistry2.anyReloadable(interfaceFirstHierarchy))
		    {
		      fields = new ArrayList();

		      Iterator cIter = interfaceFirstHierarchy.iterator();
		      while (cIter.hasNext())
		      {
		        Class clz = (Class)cIter.next();
		        Field[] declaredFields;
		        try
		        {
		          declaredFields = clz.getDeclaredFields();
		        }
		        catch (NoClassDefFoundError e)
		        {
		          // A missing field type is logged with the failing class and rethrown unchanged.
		          RebelLog.log("Could not get fields for " + MiscUtil.identityToString(clazz) + ": Missing field type '" + ReflectionHelper.getClassName(e) + "'" + (clazz == clz ? "" : new StringBuffer().append(" for ").append(MiscUtil.identityToString(clz)).toString()));
		          RebelLog.error(e);
		          throw e;
		        }
		        for (int i = 0; i < declaredFields.length; i++) {
		          if (Modifier.isPublic(declaredFields[i].getModifiers()))
		            fields.add(declaredFields[i]);
		        }
		      }
		    }
		    else
		    {
		      RebelState.enter();
		      try {
		        fields = Arrays.asList(clazz.getFields());
		      }
		      finally {
		        RebelState.exit();
		      }
		    }
		    return new PublicFieldCache(fields);
		}
		finally {
			if (cls != null) cls.stop();
		}
	}

	/**
	 * The lookup runs between RebelState.enter and exit, and exit happens even when the lookup
	 * throws.
	 */
	private static Annotation getAnnotationInMonitor(Field fld, Class annotation) {
		try {
			RebelState.enter();
			return fld.getAnnotation(annotation);
		} finally {
			RebelState.exit();
		}
	}

	/**
	 * Non-reloadable and not-reset classes read the annotation from fld as given. Only after a
	 * reset is the newest version of the field used, with fld as the fallback when no such version
	 * is recorded.
	 */
	public static Annotation getAnnotation(Field fld, Class annotation) throws ClassNotFoundException {
		RebelContext context = ClassRegistry2.getRuntimeIfReloadable(fld.getDeclaringClass());
		if (context == null)
			return getAnnotationInMonitor(fld, annotation);
		context.reloadIfModified(fld.getDeclaringClass());
		ClassInfo ci = context.getClassInfo2(fld.getDeclaringClass());
		if (!ci.isReset())
			return getAnnotationInMonitor(fld, annotation);
		Field lastFld = getFieldLastVersion(fld);
		if (lastFld == null)
			return getAnnotationInMonitor(fld, annotation);
		return getAnnotationInMonitor(lastFld, annotation);
	} 

	private static Annotation[] getDeclaredAnnotationsInMonitor(Field fld) {
		try {
			RebelState.enter();
			return fld.getDeclaredAnnotations();
		} finally {
			RebelState.exit();
		}
	}

	/**
	 * Follows the same decision path as getAnnotation but returns all declared annotations.
	 */
	public static Annotation[] getDeclaredAnnotations(Field fld) throws ClassNotFoundException {
		RebelContext context = ClassRegistry2.getRuntimeIfReloadable(fld.getDeclaringClass());
		if (context == null)
			return getDeclaredAnnotationsInMonitor(fld);
		context.reloadIfModified(fld.getDeclaringClass());
		ClassInfo ci = context.getClassInfo2(fld.getDeclaringClass());
		if (!ci.isReset())
			return getDeclaredAnnotationsInMonitor(fld);
		Field lastFld = getFieldLastVersion(fld);
		if (lastFld == null)
			return getDeclaredAnnotationsInMonitor(fld);
		return getDeclaredAnnotationsInMonitor(lastFld);
	}

	
	
	/**
	 * Returns null rather than throwing when clazz is not reloadable. Otherwise it reloads if
	 * needed and resolves the name through the declared-field cache, which holds one field per
	 * name.
	 */
	public static Field getDeclaredField(Class clazz, String name) throws ClassNotFoundException, NoSuchFieldException {
		StopWatchFactory cls = StopWatchFactory.start2("getDeclaredField");
		StopWatchFactory.lookupCount++;
		try {
		    RebelContext context = ClassRegistry2.getRuntimeIfReloadable(clazz);
		    if (context == null) return null;
		    context.reloadIfModified(clazz);
		    DeclaredFieldCache cache = FieldAccess.getClassDeclaredFieldCache(clazz);
		    Field field = cache.getFieldByName(name);
		    if (field == null)
		      throw new NoSuchFieldException(clazz.getName() + "." + name);
		    return field;
		}
		finally {
			if (cls != null) cls.stop();
		}
	}

	public static Field getField(Class clazz, String name) throws ClassNotFoundException, NoSuchFieldException {
		StopWatchFactory cls = StopWatchFactory.start2("getField");
		StopWatchFactory.lookupCount++;
		try {
		    // Excluded names bypass the caches and go straight to the JVM lookup.
		    if (NameUtil.isExcludedName(name)) {
		      RebelState.enter();
		      try {                
		        return clazz.getField(name);
		      }
		      finally {
		        RebelState.exit();
		      }
		    }
		    Collection interfaceFirstHierarchy = ReflectionHelper.getInterfaceFirstHierarchy(clazz);
		    // The first class in interface-first order that declares a public field of that name
		    // wins. If none does, NoSuchFieldException is thrown.
		    if (ClassRegistry2.anyReloadable(interfaceFirstHierarchy)) {
		      Iterator cIter = interfaceFirstHierarchy.iterator();
		      while (cIter.hasNext()) {
		        Class clz = (Class)cIter.next();
		        ClassRegistry2.isModifiedReloadable(clz);
		        PublicDeclaredFieldCache cache = null;
		        try {
		          cache = FieldAccess.getClassPublicDeclaredFieldCache(clz);
		        } catch (NoClassDefFoundError e) {
		          RebelLog.log("Could not get field '" + name + "' for " + MiscUtil.identityToString(clazz) + ": Missing field type '" + ReflectionHelper.getClassName(e) + "'" + (clazz == clz ? "" : new StringBuffer().append(" for '").append(MiscUtil.identityToString(clz)).toString()));
		          RebelLog.error(e);
		          throw e;
		        }
		        Field field = cache.getFieldByName(name);
		        if (field != null) {
		          return field;
		        }
		      }
		      throw new NoSuchFieldException(clazz.getName() + "." + name);
		    }

		    RebelState.enter();
		    try {                
		      return clazz.getField(name);
		    }
		    finally {
		      RebelState.exit();
		    }
		}
		finally {
			if (cls != null) cls.stop();
		}		
		    
	}

	/**
	 * Only reads an existing cache and never builds one. It returns null when clazz is not
	 * reloadable, when no cache was built, or when the soft reference was cleared.
	 */
	public static Field[] getCachedDeclaredFields(Class clazz) throws ClassNotFoundException {
		StopWatchFactory cls = StopWatchFactory.start2("getCachedDeclaredFields");
		StopWatchFactory.lookupCount++;
		try {
		    RebelContext context = ClassRegistry2.getRuntimeIfReloadable(clazz);
		    if (context == null) return null;
		    context.reloadIfModified(clazz);
	        SoftReference fieldsCacheReference = (SoftReference) globalClassToDeclaredFieldCache.get(clazz);
	        // return fieldsCache only if exists already
		    if (fieldsCacheReference != null) {
		    	DeclaredFieldCache fieldsCache = (DeclaredFieldCache) fieldsCacheReference.get();
		        if (fieldsCache != null) {
		        	return fieldsCache.getDeclaredFieldArray();
		        }
		    }
		    return null;
		}
		finally {
			if (cls != null) cls.stop();
		}		
	}

	/**
	 * rFields is the JVM's result and is returned as is for non-reloadable classes; otherwise a
	 * copy of the cache array takes its place.
	 */
	public static Field[] getDeclaredFields(Field[] rFields, Class clazz) throws ClassNotFoundException {
		StopWatchFactory cls = StopWatchFactory.start2("getDeclaredFields");
		try {
		    RebelContext context = ClassRegistry2.getRuntimeIfReloadable(clazz);
		    if (context == null) return rFields;
	    	DeclaredFieldCache fieldsCache = FieldAccess.getClassDeclaredFieldCache(clazz);
	    	return fieldsCache.getDeclaredFieldArray();
		}
		finally {
			if (cls != null) cls.stop();
		}		
	}

	/**
	 * Reloads the whole hierarchy first, so a public-field cache rebuilt after invalidation
	 * reflects current versions.
	 */
	public static Field[] getFields(Class clazz) throws ClassNotFoundException {
		StopWatchFactory cls = StopWatchFactory.start2("getFields");
		StopWatchFactory.lookupCount++;
		try {
			ReflectionHelper.checkAndReloadClassHierarchy(clazz);
			PublicFieldCache cache = FieldAccess.getClassPublicFieldCache(clazz);
			return cache.getFieldArray();
		}
		finally {
			if (cls != null) cls.stop();
		}		
	}

	/**
	 * Maps a field to its class-info record. A versioned declaring class is traced back to its
	 * base name; for example, com.x.Foo$$M$1 becomes com/x/Foo. The record comes from the current
	 * version after a reset and from the initial version otherwise. Returns null when the class is
	 * not reloadable or has no info.
	 */
	static FieldInfo getDescriptor(Field fld) throws ClassNotFoundException {
    StopWatchFactory cls = StopWatchFactory.start2("getFieldDescriptor");
    try {
      RebelState.enter();
      String name;
      String desc;
      ClassInfo ci;
      try {       
        boolean isVersioned = isVersioned(fld);
        name = fld.getName();
        desc = DescriptorUtil.toDescriptor(fld.getType());

        Class decl = fld.getDeclaringClass();
        RebelContext context = ClassRegistry2.getRuntimeIfReloadable(decl);
        if (context == null) return null;

        String clsName;
        if (isVersioned) {
          // Everything from the marker onward is cut off, and dots become slashes to match how
          // class info is looked up by name.
          int idx = decl.getName().indexOf("$$M$");
          clsName = decl.getName().substring(0, idx).replace('.', '/');
        } else {
          clsName = decl.getName().replace('.', '/');
        }
        ci = context.getClassInfoNamed(clsName);
        if (ci == null) return null;
      }
      finally {
        RebelState.exit();
      }

      if (ci.isReset()) {
        return ci.getCurrentClass().getField(name, desc);
      } else {
        return ci.getInitialClass().getField(name, desc);
      }
    }
    finally {
      if (cls != null) cls.stop();
    }        
  }

	/**
	 * Does nothing for non-reloadable classes, fields that are already accessible, public fields
	 * of public classes, or when no caller is found. Otherwise it applies Java access rules for
	 * the caller, makes the field accessible only if they pass, and throws IllegalAccessException
	 * if they fail.
	 */
	public static void checkAndSetAccessibility(Field fld, Object obj) throws Throwable {
		Class clazz = fld.getDeclaringClass();
		if (!ClassRegistry2.isReloadable(clazz))
			return;
		if (fld.isAccessible())
			return;

		int modifiers = fld.getModifiers();
		if (Modifier.isPublic(modifiers) && Modifier.isPublic(clazz.getModifiers())) {
			return;
		}

			ClassLoader loader = clazz.getClassLoader();
			Class invokerClass = ReflectionHelper.getCaller(4, loader);
			if (invokerClass == null)
				return;

			if (!ReflectionHelper.isAccessibleClass(invokerClass, clazz)) {
				throw new IllegalAccessException("Class " + invokerClass.getName() + " can not access " + clazz.getName() + "!");
			}

		    if (!Modifier.isPublic(modifiers)) {
		      // A private field is open only to the declaring class itself.
		      if (Modifier.isPrivate(modifiers) && invokerClass != clazz) {
		          throw new IllegalAccessException("Class " + invokerClass.getName() + " can not access the member '" + fld.getName() + "' of class " + clazz.getName() + " with modifiers \"private\"!");
		      }
		      // A package-private field needs a caller in the same package.
		      if (!Modifier.isProtected(modifiers) && !AccessChecker.isSamePackage(invokerClass, clazz)) {
		          throw new IllegalAccessException("Class " + invokerClass.getName() + " can not access the member '" + fld.getName() + "' of class " + clazz.getName() + " with modifiers \"package\"!");
		      }
		      // Protected check
		      if (Modifier.isProtected(modifiers) && !AccessChecker.isSamePackage(invokerClass, clazz)) {
		          // Outside the package, a protected field needs a subclass caller. For an
		          // instance field the target must also be an instance of the caller, so a null
		          // obj fails; static fields need only the subclass relation.
		          if (clazz.isAssignableFrom(invokerClass)) {
		            if (!Modifier.isStatic(modifiers)) {
		              if (obj == null || !invokerClass.isInstance(obj))
		                throw new IllegalAccessException("Class " + invokerClass.getName() + " can not access the member '" + fld.getName() + "' of class " + clazz.getName() + " with modifiers \"protected\"!");
		            }
		            /* static fields can be accessed */
		          } else {
		            throw new IllegalAccessException("Class " + invokerClass.getName() + " can not access the member '" + fld.getName() + "' of class " + clazz.getName() + " with modifiers \"protected\"!");
		          } 
		      }
		    }
		    fld.setAccessible(true); // check succeeded
		}

	/**
	 * A static field's values come from __JR_STATIC_FIELDS__ invoked with no target. An instance
	 * field's values come from the method named by NameUtil.makeFieldsName for the slash-form
	 * class name, invoked on obj. Failures are logged and rethrown.
	 */
	private static JrFieldValues getJrFields(Object obj, Field fld) throws Exception {
		StopWatchFactory cls = StopWatchFactory.start2("getJrFields");
		try {
		  Class clazz = fld.getDeclaringClass();
		  Method m = null;
      RebelState.enter();
      try {
        if (Modifier.isStatic(fld.getModifiers())) {
          m = clazz.getDeclaredMethod("__JR_STATIC_FIELDS__");
          m.setAccessible(true);
          return (JrFieldValues) m.invoke(null);
        }
        m = clazz.getDeclaredMethod(NameUtil.makeFieldsName(clazz.getName().replace('.', '/')));
        m.setAccessible(true);
        return (JrFieldValues) m.invoke(obj);
      } catch (Exception e) {
        RebelLog.error(e);
        throw e;
      }
      finally {
        RebelState.exit();
      }
		}
		finally {
			if (cls != null) cls.stop();
		}
	}

	/**
	 * Values are keyed by field name followed by its descriptor, so same-named fields of different
	 * types stay apart. Kind 1 comes from getBoolean, kinds 2 to 8 are wrapped in their box types,
	 * and kinds 9 and 10 come back as stored.
	 */
	public static Object getValue(Object obj, Field fld) throws Throwable {
		JrFieldValues jrFieldValues = getJrFields(obj, fld);
		String fieldName = fld.getName() + DescriptorUtil.toDescriptor(fld.getType());
		switch(DescriptorUtil.getTypeKind(fld.getType()).kind()) {
			case 1 : return jrFieldValues.getBoolean(fieldName);
			case 2 : return new Character(jrFieldValues.getChar(fieldName));
			case 3 : return new Byte(jrFieldValues.getByte(fieldName));
			case 4 : return new Short(jrFieldValues.getShort(fieldName));
			case 5 : return new Integer(jrFieldValues.getInt(fieldName));
			case 6 : return new Float(jrFieldValues.getFloat(fieldName));
			case 7 : return new Long(jrFieldValues.getLong(fieldName));
			case 8 : return new Double(jrFieldValues.getDouble(fieldName));
			case 9 : 
			case 10: return jrFieldValues.get(fieldName);
			default: throw new IllegalStateException("A new primitive type was added to Java language???");
		}
	}

	/**
	 * Writes under the same name-plus-descriptor key that getValue reads, passing value through
	 * unchanged.
	 */
	public static void setValue(Object obj, Object value, Field fld) throws Throwable {
		JrFieldValues jrFieldValues = getJrFields(obj, fld);
		String fieldName = fld.getName() + DescriptorUtil.toDescriptor(fld.getType());
		jrFieldValues.set(fieldName, value);
	} 

	/**
	 * Maps a versioned class back to its base class through clazz's own loader; for example,
	 * com.x.Foo$$M$1 loads com.x.Foo. A name without the marker returns clazz itself.
	 */
	public static Class getDeclaringClass(Class clazz, Field fld) throws ClassNotFoundException {
		String name = clazz.getName();
		int idx = name.indexOf("$$M$");
		if (idx == -1) return clazz;
		return clazz.getClassLoader().loadClass(name.substring(0, idx));
	}

	/**
	 * okModifiers is the JVM's value and is kept when getDescriptor finds no record. Otherwise the
	 * record's access flags are returned, so modifier changes made by a reload show up.
	 */
	public static int getModifiers(int okModifiers, Field fld) throws ClassNotFoundException {
		FieldInfo fi = getDescriptor(fld);
		if (fi == null) return okModifiers;
		return fi.getAccess();
	}

	/**
	 * Returns the newest Field's generic type only after a reset and only when that Field differs
	 * from fld; otherwise the JVM's value is returned.
	 */
	public static Type getGenericType(Type fieldGenericType, Field fld) throws ClassNotFoundException {
		RebelContext context = ClassRegistry2.getRuntimeIfReloadable(fld.getDeclaringClass());
		if (context == null) return fieldGenericType;
		context.reloadIfModified(fld.getDeclaringClass());
		ClassInfo ci = context.getClassInfo2(fld.getDeclaringClass());
		if (!ci.isReset()) return fieldGenericType;
		Field lastFld = getFieldLastVersion(fld);
		if (lastFld == null || lastFld == fld) return fieldGenericType;
		return lastFld.getGenericType();
	}

	/**
	 * Bootstrap classes, whose loader is null, are answered from ClassBytesRegistry when
	 * registered, giving null if the field is not in those bytes. Reloadable, unversioned classes
	 * take the signature from the current or initial class info. Every other case keeps the given
	 * signature.
	 */
	public static String getGenericSignature(String signature, Field fld) {
		Class clazz = fld.getDeclaringClass();
		if (clazz.getClassLoader() == null) {
			ClassBytes cb = ClassBytesRegistry.lookup(clazz);
			if (cb != null) {
				final FieldInfo field = cb.getField(fld.getName(), DescriptorUtil.toDescriptor(fld.getType()));
				return field != null ? field.getSignature(): null;
			}
			return signature;
		}
		RebelContext context = ClassRegistry2.getRuntimeIfReloadable(clazz);
		if (context == null) return signature;
		if (isVersioned(fld)) return signature;
		ClassInfo ci = context.getClassInfo2(clazz);
		FieldInfo field = (ci.isReset() ? ci.getCurrentClass() : ci.getInitialClass()).getField(fld.getName(), DescriptorUtil.toDescriptor(fld.getType()));
		if (field != null)
			return field.getSignature();
		return signature;
	}

  public static String toString(Field field) {
    // The format is modifiers, type, then declaring class and name, for example "private int
    // com.x.Foo.count". The modifier part and its space are omitted when modifiers are zero.
    int mod = field.getModifiers();
    return (mod == 0 ? "" : (Modifier.toString(mod) + " ")) + ReflectionHelper.getTypeName(field.getType()) + " " + ReflectionHelper.getTypeName(field.getDeclaringClass()) + "." + field.getName();
  }    
  
  /**
   * Uses only the class name and field name, so fields that equals treats as equal always hash
   * alike.
   */
  public static int hashCode(Field fld) {
    return (fld.getDeclaringClass().getName().hashCode() ^ fld.getName().hashCode());
  }


  /**
   * Equal only when o is a Field with the same declaring class, name and type; null or any
   * non-Field gives false.
   */
  public static boolean equals(Field fld, Object o) {
    if ((o == null) || !(o instanceof Field))
      return false;
    Field fld2 = (Field)o;
    return (fld.getDeclaringClass() == fld2.getDeclaringClass()) 
        && fld.getName().equals(fld2.getName())
        && fld.getType() == fld2.getType();
  }

	
  /**
   * True when the declaring class's name carries the marker that NameUtil checks for.
   */
  public static boolean isVersioned(Field fld) {
    RebelState.enter();
    try {
      return NameUtil.hasMethodMarker(fld.getDeclaringClass().getName());
    }
    finally {
      RebelState.exit();
    }
  }
}
