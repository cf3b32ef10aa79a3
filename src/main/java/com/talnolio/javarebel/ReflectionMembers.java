/*
 * Lists the members of a class and its ancestors as FieldInfo3 and MethodInfo records. Each lookup
 * first asks reflection and, when that fails with a LinkageError, parses the class file found
 * through the class's own loader instead, rethrowing the error if no class file can be read.
 * Classes that ClassRegistry2 marks reloadable are read from their current version, or for fields
 * skipped. The filter methods work on a copy of their input and drop methods that are static,
 * final or finalizers, or members whose types have no class file visible to a given loader.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.ResourceUtil;

public class ReflectionMembers {
	/**
	 * Collects non-static protected fields of klass and every superclass; reloadable classes add
	 * none of their own, but their superclasses are still searched.
	 */
	public static Collection getProtectedFields(LoaderDescriptor descriptor, Class klass) {
		Collection fields = new HashSet();

		if (!ClassRegistry2.isReloadable(klass)) {
			LinkageError error = null;

			try {
				Field[] declaredFields = klass.getDeclaredFields();

				for (int i = 0; i < declaredFields.length; i++) {
					Field field = declaredFields[i];

					if (!Modifier.isStatic(field.getModifiers()) && Modifier.isProtected(field.getModifiers())) {
						FieldInfo3 fieldInfo = new FieldInfo3(field.getName(), DescriptorUtil.getDescriptorOf(field.getType()), klass, field.getModifiers());

						fields.add(fieldInfo);
					}
				}
			} catch (NoClassDefFoundError e) {
				error = e;
			} catch (LinkageError e) {
				error = e;
			}

			// Fields added before reflection failed stay in the set, and equal parsed ones are not
			// added twice since equality is by name and descriptor.
			if (error != null) {
				ClassBytes bytes = readClassModel(klass);

				// readClassModel gives null for bootstrap classes and unreadable class files; then
				// the reflection error is rethrown unchanged.
				if (bytes == null) {
					throw error;
				}

				RebelLog.log("Failed to get fields for '" + klass.getName() + "' (" + error + ") falling back to class parsing.");
				RebelLog.errorTrace(error);

				for (Iterator iter = bytes.getFields().iterator(); iter.hasNext();) {
					FieldInfo fieldInfo = (FieldInfo) iter.next();
					if (!Modifier.isStatic(fieldInfo.getAccess()) && Modifier.isProtected(fieldInfo.getAccess())) {
						fields.add(new FieldInfo3(fieldInfo.getName(), fieldInfo.getDescriptor(), klass, fieldInfo.getAccess()));
					}
				}
			}
		}

		if (klass.getSuperclass() != null) {
			// The subclass's fields are added first and HashSet.addAll keeps an existing equal
			// element, so for a shadowed field with the same name and descriptor the nearest
			// class's record survives.
			fields.addAll(getProtectedFields(descriptor, klass.getSuperclass()));
		}

		return fields;
	}

	/**
	 * Returns the non-static methods of klass, of each listed interface and of all their ancestors
	 * that are public, protected, or package-private and in originPackage under the descriptor's
	 * loader.
	 */
	public static Set getVisibleMethods(LoaderDescriptor descriptor, Class klass, String[] implemented, String originPackage) throws ClassNotFoundException {
		Set methods = new HashSet();
		// LinkedHashSet keeps the first position of a class shared by several hierarchies, so each
		// class is scanned once in the order found.
		Set hierarchy = new LinkedHashSet(ReflectionHelper.getSuperFirstHierarchy(klass));

		for (int i = 0; i < implemented.length; i++) {
			// implemented holds internal names; java/lang/Runnable, for example, is loaded as
			// java.lang.Runnable, and a missing one throws ClassNotFoundException.
			hierarchy.addAll(ReflectionHelper.getSuperFirstHierarchy(descriptor.getClassLoader().loadClass(implemented[i].replace('/', '.'))));
		}

		for (Iterator iter = hierarchy.iterator(); iter.hasNext();) {
			Class currentClass = (Class) iter.next();

			if (ClassRegistry2.isReloadable(currentClass)) {
				// Reloadable classes are read from the method list of their current version
				// instead of reflection.
				addVisibleMembers(descriptor, currentClass, originPackage, ClassRegistry2.getReloadableClass(currentClass)
						.getCurrentClass().getMethods(), methods);
			} else {
				LinkageError error = null;

				try {
					addVisibleMethods(descriptor, currentClass, originPackage, currentClass.getDeclaredMethods(), methods);
				} catch (NoClassDefFoundError e) {
					error = e;
				} catch (LinkageError e) {
					error = e;
				}

				if (error != null) {
					ClassBytes bytes = readClassModel(currentClass);
					if (bytes == null) {
						throw error;
					}

					RebelLog.log("Failed to get methods for '" + currentClass.getName() + "' (" + error + ") falling back to class parsing.");
					RebelLog.errorTrace(error);

					Collection parsedClassMethods = bytes.getMethods();
					if (currentClass.getClassLoader() != null) {
						// filter out methods with argument or return types the class loader can't find
						parsedClassMethods = ReflectionMembers.getResolvableMethods(currentClass.getClassLoader(), parsedClassMethods);
					}

					addVisibleMembers(descriptor, currentClass, originPackage, parsedClassMethods, methods);
				}
			}
		}

		return methods;
	}

	/**
	 * Adds each method not yet in the set that is non-static and either public, protected, or
	 * package-private and matched by matchesOwner; an earlier entry is never replaced.
	 */
	private static void addVisibleMembers(LoaderDescriptor descriptor, Class currentClass, String originPackage, Collection methods, Set destinationCollection) {
		for (Iterator iter = methods.iterator(); iter.hasNext();) {
			MethodInfo method = (MethodInfo) iter.next();

			if (!destinationCollection.contains(method) &&
					!Modifier.isStatic(method.getAccess()) &&
					(Modifier.isPublic(method.getAccess()) ||
					Modifier.isProtected(method.getAccess()) ||
					(!Modifier.isPrivate(method.getAccess()) && matchesOwner(originPackage, descriptor.getClassLoader(), currentClass)))) {
				destinationCollection.add(method);
			}
		}
	}

	private static void addVisibleMethods(LoaderDescriptor descriptor, Class currentClass, String originPackage, Method[] methods, Set destinationCollection) {
		for (int j = 0; j < methods.length; j++) {
			Method method = methods[j];
			int modifiers = method.getModifiers();
			MethodInfo mi = new MethodInfo(modifiers, method.getName(), DescriptorUtil.getMethodDescriptor(method), DescriptorRenamer.toDescriptors(method.getExceptionTypes()));

			// Unlike the parsed path, this path also drops reserved names. Default methods of interfaces
			// are left to the JVM, since no super call reaches them through the superclass.
			if (currentClass.isInterface() && !Modifier.isAbstract(modifiers)) continue;
			if (!destinationCollection.contains(mi) && (Modifier.isPublic(mi.getAccess()) || Modifier.isProtected(mi.getAccess()) || (!Modifier.isPrivate(mi.getAccess()) && matchesOwner(originPackage, descriptor.getClassLoader(), currentClass))) && !Modifier.isStatic(mi.getAccess()) && !NameUtil.isReservedName(mi.getName())) {
				destinationCollection.add(mi);
			}
		}
	}

	/**
	 * Get the class model as interpreted from reading the class file. Use for classes
	 * which fail to be reflected.
	 */
	private static ClassBytes readClassModel(Class parent) {
		// Bootstrap classes report a null loader and cannot be looked up this way.
		ClassLoader loader = parent.getClassLoader();
		if (loader == null) {
			return null;
		}

		// a.b.Outer$Inner, for example, becomes the resource a/b/Outer$Inner.class.
		URL clsFile = loader.getResource(parent.getName().replace('.', '/') + ".class");
		if (clsFile == null) {
			return null;
		}

		byte[] bytes = ResourceUtil.asResource(clsFile).getBytes();
		if (bytes == null) {
			return null;
		}

		ClassBytesWriter writer = new ClassBytesWriter();
		// The parse feeds the writer through an adapter, and build() returns the model that
		// callers read fields, methods and constructors from.
		new ClassByteReader(bytes).accept(new ClassVisitorAdapter(writer, new ClassVisitorSkeleton()), 1);
		return writer.build();
	}

	private static boolean matchesOwner(String packageName, ClassLoader loader, Class klass) {
		// Package-private access needs both the same package name and the same class loader, which
		// is the JVM's runtime-package rule.
		return packageName.equals(AgentLocator.getPackageOf(klass)) && (loader == klass.getClassLoader());
	}

	/**
	 * Reloadable classes return their current version's constructors; others are listed by
	 * reflection as <init> records with descriptor and exceptions, with the class-file fallback on
	 * linkage errors.
	 */
	public static Set getConstructors(LoaderDescriptor descriptor, Class klass) {
		if (ClassRegistry2.isReloadable(klass)) {
			return new HashSet(ClassRegistry2.getReloadableClass(klass).getCurrentClass().getConstructors());
		} else {
			Set methods = new HashSet();

			LinkageError error = null;

			try {
				Constructor[] ctors = klass.getDeclaredConstructors();

				for (int i = 0; i < ctors.length; i++) {
					MethodInfo methodInfo = new MethodInfo(ctors[i].getModifiers(), "<init>", DescriptorUtil.getConstructorDescriptor(ctors[i]), DescriptorRenamer.toDescriptors(ctors[i].getExceptionTypes()));

					methods.add(methodInfo);
				}
			} catch (NoClassDefFoundError e) {
				error = e;
			} catch (LinkageError e) {
				error = e;
			}

			if (error != null) {
				ClassBytes bytes = readClassModel(klass);
				if (bytes == null) {
					throw error;
				}

				RebelLog.log("Failed to get constructors for '" + klass.getName() + "' (" + error + ") falling back to class parsing.");
				RebelLog.errorTrace(error);

				// Constructors gathered before the failure stay in the set alongside the parsed
				// ones.
				methods.addAll(bytes.getConstructors());
			}

			return methods;
		}
	}

	/**
	 * Removes static methods, final methods only when they are also public, and any method named
	 * finalize or runFinalizer; the argument set is not modified.
	 */
	public static Set filterOverridable(Set methodsToFilter) {
		Set filteredSetOfMethods = new HashSet(methodsToFilter);
		Iterator iter = filteredSetOfMethods.iterator();

		while (iter.hasNext()) {
			MethodInfo method = (MethodInfo) iter.next();
			if (Modifier.isStatic(method.getAccess())
					|| (Modifier.isFinal(method.getAccess()) && Modifier.isPublic(method.getAccess()))
					|| method.getName().equals("finalize") || method.getName().equals("runFinalizer")) {
				iter.remove();
			}
		}

		return filteredSetOfMethods;
	}

	/**
	 * Unlike filterOverridable, drops final methods of any access but keeps static ones unless
	 * they are final.
	 */
	public static Set removeFinalMethods(Set methodsToFilter) {
		Set filteredSetOfMethods = new HashSet(methodsToFilter);
		Iterator iter = filteredSetOfMethods.iterator();

		while (iter.hasNext()) {
			MethodInfo method = (MethodInfo) iter.next();
			if (Modifier.isFinal(method.getAccess()) || method.getName().equals("finalize") || method.getName().equals("runFinalizer")) {
				iter.remove();
			}
		}

		return filteredSetOfMethods;
	}

	/**
	 * Drops methods whose argument or return types have no class file visible to loader; the
	 * return type is checked only when every argument passed.
	 */
	public static Set getResolvableMethods(ClassLoader loader, Collection methodsToFilter) {
		StopWatchFactory stopWatch = StopWatchFactory.start2("filterMissingMethods");
		try {
			Set result = new HashSet(methodsToFilter);
			Iterator iterator = result.iterator();
			while (iterator.hasNext()) {
				MethodInfo methodInfo = (MethodInfo) iterator.next();

				MethodSignature2 signature2 = new MethodSignature2(methodInfo.getName(), methodInfo.getDescriptor());

				boolean allTypesResolvable = allTypesResolvable(loader, signature2.getArgumentTypes());
				boolean resultTypeResolvable = allTypesResolvable && isTypeResolvable(loader, signature2.getReturnType());

				if (!allTypesResolvable || !resultTypeResolvable) {
					iterator.remove();
				}
			}
			return result;
		} finally {
			if (stopWatch != null) {
				stopWatch.stop();
			}
		}
	}

	/**
	 * Same check for field types, but the result is a list that keeps the input's order and
	 * duplicates.
	 */
	public static Collection getResolvableFields(ClassLoader loader, Collection fdsToFilter) {
		StopWatchFactory stopWatch = StopWatchFactory.start2("filterMissingFields");
		try {
			List result = new ArrayList(fdsToFilter);
			Iterator iterator = result.iterator();
			while (iterator.hasNext()) {
				FieldInfo3 field = (FieldInfo3) iterator.next();
				boolean typeResolvable = isTypeResolvable(loader, DescriptorUtil.parse(field.descriptor));
				if (!typeResolvable) {
					iterator.remove();
				}
			}
			return result;
		} finally {
			if (stopWatch != null) {
				stopWatch.stop();
			}
		}
	}

	private static boolean allTypesResolvable(ClassLoader loader, DescriptorUtil[] typeArray) {
		for (int i = 0; i < typeArray.length; i++) {
			DescriptorUtil type = typeArray[i];
			if (!isTypeResolvable(loader, type)) {
				return false;
			}
		}

		return true;
	}

	// sort 9 is an array type, sort 10 an object type
	private static boolean isTypeResolvable(ClassLoader loader, DescriptorUtil type) {
		// Arrays are judged by their element type, and any sort other than array or object counts
		// as resolvable.
		if (type.getSort() == 9) {
			return isTypeResolvable(loader, type.getElementType());
		} else if (type.getSort() == 10) {
			// Only checks that the loader finds a resource named after the type, without loading
			// or linking the class.
			return loader.getResource(type.getDescriptorSlice() + ".class") != null;
		} else {
			return true;
		}
	}

	/**
	 * True when klass or any superclass is reloadable; the recursion asks the ancestors first and
	 * stops at a class whose superclass is null.
	 */
	public static boolean hasInstrumentedSuper(Class klass) {
		if (klass.getSuperclass() != null && hasInstrumentedSuper(klass.getSuperclass())) {
			return true;
		}

		return ClassRegistry2.isReloadable(klass);
	}
}
