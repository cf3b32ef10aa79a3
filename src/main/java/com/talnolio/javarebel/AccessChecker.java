/*
 * Decides whether a class being linked can reach a field, static method, virtual method or
 * constructor of another class. Classes loaded normally are examined by reflection, and classes
 * registered as reloadable in ClassRegistry2 through their current or declared class metadata.
 * Each find*Target method walks the target's hierarchy from getTypeHierarchy, applies
 * isAccessibleFrom to types and isMemberAccessible to members, and returns a ResolvedMember naming
 * the declaring type, or null. Failures to load or link involved classes surface as
 * MissingDependencyException, and trace messages explain each null result when tracing is on.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.LinkedList;

public class AccessChecker {
  /**
   * Compares the package prefixes of the two binary names, taken up to the last dot; "a.b.C" and
   * "a.b.D" both give "a.b" and match. A nested name such as "a.b.C$D" still yields "a.b".
   */
  public static boolean isSamePackage(Class owner, Class base) {
    int i1 = owner.getName().lastIndexOf('.');
    
    int i2 = base.getName().lastIndexOf('.');
    // A name without a dot is in the default package: two such classes match, but one with and one
    // without a package never do.
    if ((i1 == -1) || (i2 == -1)) {
      if (i1 == i2) {
        return true;
      }
      return false;
    }
    
    return owner.getName().substring(0, i1).equals(base.getName().substring(0, i2));
  }
  
  public static boolean isAccessibleFrom(Class owner, Class target) {
    return isAccessibleWithModifiers(owner, target, target.getModifiers());
  }
  
  /**
   * Returns false only when the modifiers are neither public nor protected and the two classes lie
   * in different packages.
   */
  public static boolean isAccessibleWithModifiers(Class owner, Class target, int modifiers) {
    if (Modifier.isPublic(modifiers)) {
      return true;
    }
    
    if (isSamePackage(owner, target)) {
      return true;
    }
    
    if (Modifier.isProtected(modifiers)) {
      return true;
    }
    
    return false;
  }
  
  /**
   * Public members always pass; otherwise one of three cases must hold: a protected member in a
   * virtual lookup when owner is base or a subtype of it, any non-private member when both share a
   * package, or a private member in a virtual lookup from base itself. Every caller in this class
   * passes virtual as true. Example: a protected member of p.A used from q.B extends p.A passes
   * the first case, while the same member used from an unrelated q.C fails all three.
   */
  public static boolean isMemberAccessible(int modifiers, Class owner, 
    Class base, boolean virtual) {
    if (Modifier.isPublic(modifiers)) {
      return true;
    }
    
    if (((virtual) && (Modifier.isProtected(modifiers)) && (base.isAssignableFrom(owner)))
      || (
      (!Modifier.isPrivate(modifiers)) && (isSamePackage(owner, base))) || (
      (virtual) && (Modifier.isPrivate(modifiers)) && (owner == base))) {
      return true;
    }
    
    return false;
  }
  

  public static LinkedList getTypeHierarchy(Class clazz, boolean includeInterfaces)
  {
    LinkedList types = new LinkedList();
    
    while (clazz != null) {
      if (includeInterfaces) {
        // The queue starts with the class itself so it is listed before its interfaces.
        LinkedList itfQueue = new LinkedList();
        itfQueue.add(clazz);
        while (itfQueue.size() > 0) {
          Class currentItf = (Class)itfQueue.removeFirst();
          types.add(currentItf);
          Class[] itfs = currentItf.getInterfaces();
          for (int i = 0; i < itfs.length; i++) {
            itfQueue.add(itfs[i]);
          }
        }
      } else {
        types.add(clazz);
      }
      // For an interface getSuperclass returns null, so only its own interface tree is walked.
      clazz = clazz.getSuperclass();
    }
    return types;
  }
  
  public static Class loadClassByName(LoaderDescriptor from, String name)
    throws MissingDependencyException
  {
    try
    {
      // Turns an internal name into a binary name, e.g. "java/lang/String" becomes
      // "java.lang.String", and loads it through the caller's loader.
      return from.getClassLoader().loadClass(name.replace('/', '.'));
    }
    catch (ClassNotFoundException cnfe) {
      throw new MissingDependencyException();
    } catch (NoClassDefFoundError ncdfe) {
      throw new MissingDependencyException();
    }
  }
  
  public static Class loadClassByDescriptor(LoaderDescriptor from, String desc)
    throws MissingDependencyException
  {
    try
    {
      // Parses the type descriptor and loads the class it names through the caller's loader,
      // mapping the same two failures to MissingDependencyException.
      return DescriptorRenamer.loadClass(DescriptorUtil.parse(desc), from.getClassLoader());
    }
    catch (ClassNotFoundException cnfe) {
      throw new MissingDependencyException();
    } catch (NoClassDefFoundError ncdfe) {
      throw new MissingDependencyException();
    }
  }
  
  /**
   * hierarchyLookup has two roles: it decides whether interfaces join the walk and which kind of
   * field matches. True therefore searches static fields over classes and interfaces; false
   * searches instance fields over superclasses only.
   */
  public static ResolvedMember findFieldTarget(Class owner, Class base, String name, Class type, boolean hierarchyLookup) throws MissingDependencyException {
    // Kept because base is reassigned during the walk and the final trace must name the type the
    // lookup started from.
    Class queue0 = base;
    try {
      LinkedList queue = getTypeHierarchy(base, hierarchyLookup);
      while (queue.size() > 0) {
        base = (Class)queue.removeFirst();
        
        // A type the owner cannot see is skipped on its own rather than ending the search.
        if (!isAccessibleFrom(owner, base)) {
          continue;
        }
        
        // Normally loaded classes use reflection; reloadable ones are looked up by name and
        // descriptor in ClassRegistry2's current class metadata.
        if (!ClassRegistry2.isReloadable(base))
        {
          try {
            // getDeclaredField throws NoSuchFieldException when this type declares no such field;
            // it is swallowed and the walk moves on.
            Field mi = base.getDeclaredField(name);
            int access = mi.getModifiers();
            
            // The field type must be the identical Class object; a field with the right name but
            // another type or static-ness lets the walk continue upward.
            if ((mi.getType() != type) || (Modifier.isStatic(access) != hierarchyLookup))
            {
              continue;
            }
            
            if (isMemberAccessible(access, owner, base, true)) {
              return new ResolvedMember(false, access, base);
            }
            
            if (RebelLog.isTraceEnabled()) {
              RebelLog.traceCrypt("field " + base.getName() + "." + name + DescriptorUtil.getDescriptorOf(type) + ": original member not accessible from " + owner.getName());
            }
            
            // A matching but inaccessible field ends the search with null, so a same-named field
            // further up is not tried.
            return null;
          } catch (NoSuchFieldException nsfe) {}
        }
        else {
          // The registry compares descriptor strings, so the Class is converted with
          // getDescriptorOf first.
          FieldInfo mi = ClassRegistry2.getReloadableClass(base).getCurrentClass().getField(name, DescriptorUtil.getDescriptorOf(type));
          
          if (mi == null) {
            continue;
          }
          
          if (Modifier.isStatic(mi.getAccess()) != hierarchyLookup)
          {
            continue;
          }
          
          // An inaccessible match in this branch does not end the search; the walk moves to the
          // next type. A hit is flagged as proxy.
          if (isMemberAccessible(mi.getAccess(), owner, base, true)) {
            return new ResolvedMember(true, mi.getAccess(), base);
          }
        }
      }
    }
    catch (NoClassDefFoundError ncdfe) {
      // A type that fails to link while being inspected is reported as MissingDependencyException.
      throw new MissingDependencyException();
    }
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("field " + queue0.getName() + "." + name + DescriptorUtil.getDescriptorOf(type) + ": no target candidate found from " + owner.getName());
    }
    
    return null;
  }
  
  /**
   * Only the starting class is checked with isAccessibleFrom, not each type walked. Interfaces are
   * always included, and the first static method with matching name and exact descriptor decides
   * the result.
   */
  public static ResolvedMember findStaticMethodTarget(LoaderDescriptor from, Class owner, Class base, String name, String desc)
    throws MissingDependencyException
  {
    Class queue0 = base;
    try {
      if (!isAccessibleFrom(owner, base)) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("static " + base.getName() + "." + name + desc + ": " + "class not accessible from " + owner.getName());
        }
        
        return null;
      }
      
      LinkedList queue = getTypeHierarchy(base, true);
      
      try
      {
        // Parameter and return types are loaded through the caller's loader so reflection can
        // compare Class objects exactly; one that cannot be found fails the whole lookup with
        // MissingDependencyException.
        Class[] paramTypes = DescriptorRenamer.loadClasses(
          DescriptorUtil.getArgumentTypes(desc), from.getClassLoader());
        
        Class returnType = DescriptorRenamer.loadClass(
          DescriptorUtil.getReturnType(desc), from.getClassLoader());
        
        while (!queue.isEmpty()) {
          base = (Class)queue.removeFirst();
          
          if (!ClassRegistry2.isReloadable(base))
          {
            try {
              Method mi = findDeclaredMethod(base, name, paramTypes, returnType);
              int access = mi.getModifiers();
              
              // A non-static method with this signature does not stop the walk; the search
              // continues with the next type.
              if (Modifier.isStatic(access))
              {
                if (isMemberAccessible(access, owner, base, true)) {
                  return new ResolvedMember(false, access, base);
                }
                
                if (RebelLog.isTraceEnabled()) {
                  RebelLog.traceCrypt("static " + base.getName() + "." + name + desc + ": " + "original member not accessible from " + owner.getName());
                }
                
                return null;
              }
            } catch (NoSuchMethodException nsme) {}
          }
          else {
            // Reloadable classes are matched on the raw descriptor against their current class
            // metadata, and a hit is flagged as proxy.
            MethodInfo mi = ClassRegistry2.getReloadableClass(base).getCurrentClass().findMethod(name, desc);
            
            if ((mi != null) && (Modifier.isStatic(mi.getAccess())))
            {
              if (isMemberAccessible(mi.getAccess(), owner, base, true)) {
                return new ResolvedMember(true, mi.getAccess(), base);
              }
              
              if (RebelLog.isTraceEnabled()) {
                RebelLog.traceCrypt("static " + base.getName() + "." + name + desc + ": " + "proxy member not accessible from " + owner.getName());
              }
              
              return null;
            }
          }
        }
        
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("static " + queue0.getName() + "." + name + desc + ": " + "no target candidate found from " + owner.getName());
        }
        
        return null;
      }
      catch (NoClassDefFoundError ncdfe) {
        throw new MissingDependencyException();
      }
    } catch (ClassNotFoundException cnfe) {
      throw new MissingDependencyException();
    }
  }
  
  /**
   * Mirrors findStaticMethodTarget but accepts only non-static methods. Reloadable classes are
   * checked against their declared class metadata, and a hit there is returned with proxy false.
   */
  public static ResolvedMember findVirtualMethodTarget(LoaderDescriptor from, Class owner, Class base, String name, String desc)
    throws MissingDependencyException
  {
    Class queue0 = base;
    try {
      if (!isAccessibleFrom(owner, base)) {
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("virtual " + base.getName() + "." + name + desc + ": " + "class not accessible from " + owner.getName());
        }
        
        return null;
      }
      
      LinkedList queue = getTypeHierarchy(base, true);
      
      try
      {
        Class[] argumentTypes = DescriptorRenamer.loadClasses(
          DescriptorUtil.getArgumentTypes(desc), from.getClassLoader());
        
        Class returnType = DescriptorRenamer.loadClass(
          DescriptorUtil.getReturnType(desc), from.getClassLoader());
        
        while (!queue.isEmpty()) {
          base = (Class)queue.removeFirst();
          
          if (!ClassRegistry2.isReloadable(base))
          {
            try {
              Method mi = findDeclaredMethod(base, name, argumentTypes, returnType);
              int access = mi.getModifiers();
              
              // A static method with this signature is passed over and the walk continues.
              if (!Modifier.isStatic(access))
              {
                if (isMemberAccessible(access, owner, base, true)) {
                  return new ResolvedMember(false, access, base);
                }
                
                if (RebelLog.isTraceEnabled()) {
                  RebelLog.traceCrypt("virtual " + base.getName() + "." + name + desc + ": " + "original member not accessible from " + owner.getName());
                }
                
                return null;
              }
            } catch (NoSuchMethodException nsme) {}
          }
          else {
            MethodInfo mi = ClassRegistry2.getReloadableClass(base).getDeclaredClass().findMethod(name, desc);
            
            if ((mi != null) && (!Modifier.isStatic(mi.getAccess())))
            {
              if (isMemberAccessible(mi.getAccess(), owner, base, true)) {
                return new ResolvedMember(false, mi.getAccess(), base);
              }
              
              if (RebelLog.isTraceEnabled()) {
                RebelLog.traceCrypt("virtual " + base.getName() + "." + name + desc + ": " + "proxy member not accessible from " + owner.getName());
              }
              
              return null;
            }
          }
        }
        
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("virtual " + queue0.getName() + "." + name + desc + ": " + "no target candidate found from " + owner.getName());
        }
        
        return null;
      }
      catch (NoClassDefFoundError ncdfe) {
        throw new MissingDependencyException();
      }
    } catch (ClassNotFoundException cnfe) {
      throw new MissingDependencyException();
    }
  }
  
  /**
   * Only base itself is examined; no hierarchy is walked. For a reloadable class the declared
   * class metadata is consulted without an isAccessibleFrom check, and a missing or inaccessible
   * constructor returns null at once.
   */
  public static ResolvedMember findConstructorTarget(LoaderDescriptor from, Class owner, Class base, String desc)
    throws MissingDependencyException
  {
    Class queue0 = base;
    try {
      if (ClassRegistry2.isReloadable(base)) {
        MethodInfo mi = ClassRegistry2.getReloadableClass(base).getDeclaredClass().getConstructor(desc);
        
        if ((mi != null) && isMemberAccessible(mi.getAccess(), owner, base, true)) {
          return new ResolvedMember(false, mi.getAccess(), base);
        }
        
        if (RebelLog.isTraceEnabled()) {
          RebelLog.traceCrypt("constructor " + base.getName() + ".<init>" + desc + ": " + "proxy member not accessible from " + owner.getName());
        }
        
        return null;
      } else {
        // Argument types are loaded before the accessibility test, so an unloadable argument type
        // fails with MissingDependencyException even when base is not accessible.
        Class[] argumentTypes = DescriptorRenamer.loadClasses(
          DescriptorUtil.getArgumentTypes(desc), from.getClassLoader());
        
        if (isAccessibleFrom(owner, base)) {
          try {
            Constructor mi = base.getDeclaredConstructor(argumentTypes);
            int access = mi.getModifiers();
            
            if (isMemberAccessible(access, owner, base, true)) {
              return new ResolvedMember(false, access, base);
            }
            
            if (RebelLog.isTraceEnabled()) {
              RebelLog.traceCrypt("constructor" + base.getName() + ".<init>" + desc + ": " + "original member not accessible from " + owner.getName());
            }
            
            return null;
          } catch (NoSuchMethodException nsme) {}
        }
      }
    } catch (NoClassDefFoundError ncdfe) {
      throw new MissingDependencyException();
    } catch (ClassNotFoundException cnfe) {
      throw new MissingDependencyException();
    }
    
    // Reached when a normally loaded base is not accessible or declares no constructor with these
    // argument types.
    if (RebelLog.isTraceEnabled()) {
      RebelLog.traceCrypt("constructor " + queue0.getName() + ".<init>" + desc + ": " + "no target candidate found from " + owner.getName());
    }
    
    return null;
  }
  
  /**
   * Scans only methods declared by clazz itself, matching name, parameter types element by element
   * and the exact return type, so two declared methods differing only in return type are told
   * apart. Throws NoSuchMethodException when none matches.
   */
  public static Method findDeclaredMethod(Class clazz, String name, Class[] params, Class retType)
    throws NoSuchMethodException
  {
    Method[] methods = clazz.getDeclaredMethods();
    for (int i = 0; i < methods.length; i++) {
      Method mtd = methods[i];
      if ((mtd.getName().equals(name)) && (Arrays.equals(mtd.getParameterTypes(), params)) && 
        (mtd.getReturnType().equals(retType))) {
        return mtd;
      }
    }
    throw new NoSuchMethodException(retType.getName() + " " + clazz.getName() + "." + name + DescriptorRenamer.describeParams(params));
  }
}
