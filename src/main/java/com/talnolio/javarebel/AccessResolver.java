package com.talnolio.javarebel;

/**
 * Resolves the classes and members that a method of one class refers to, and checks access from
 * that class, through AccessChecker.
 */
public class AccessResolver {
  private final LoaderDescriptor loader;
  private final Class caller;

  public AccessResolver(VersionContext context, Class caller) {
    this.loader = context;
    this.caller = caller;
  }

  public Class loadClass(String internalName) throws MissingDependencyException {
    return AccessChecker.loadClassByName(loader, internalName);
  }

  public Class loadNamedClass(String desc) throws MissingDependencyException {
    return AccessChecker.loadClassByDescriptor(loader, desc);
  }

  public ResolvedMember findVirtualMethod(Class base, String name, String desc) throws MissingDependencyException {
    return AccessChecker.findVirtualMethodTarget(loader, caller, base, name, desc);
  }

  public ResolvedMember findStaticMethod(Class base, String name, String desc) throws MissingDependencyException {
    return AccessChecker.findStaticMethodTarget(loader, caller, base, name, desc);
  }

  public ResolvedMember findConstructor(Class base, String desc) throws MissingDependencyException {
    return AccessChecker.findConstructorTarget(loader, caller, base, desc);
  }

  public ResolvedMember findField(Class base, String name, Class type, boolean isStatic) throws MissingDependencyException {
    return AccessChecker.findFieldTarget(caller, base, name, type, isStatic);
  }

  public boolean checkAccess(int modifiers, Class owner, boolean virtual) {
    return AccessChecker.isMemberAccessible(modifiers, caller, owner, virtual);
  }

  public ResolvedClass resolveClass(String internalName) throws MissingDependencyException {
    return new ResolvedClass(loadClass(internalName));
  }

  public Class resolveType(String desc) throws MissingDependencyException {
    return loadNamedClass(desc);
  }

  public ResolvedMember findMethod(ResolvedClass base, String name, String desc) throws MissingDependencyException {
    return findVirtualMethod(base.type, name, desc);
  }

  public ResolvedMember findStaticMethod(ResolvedClass base, String name, String desc) throws MissingDependencyException {
    return findStaticMethod(base.type, name, desc);
  }

  public ResolvedMember findConstructor(ResolvedClass base, String desc) throws MissingDependencyException {
    return findConstructor(base.type, desc);
  }

  public ResolvedMember findField(ResolvedClass base, String name, Class type, boolean isStatic) throws MissingDependencyException {
    return findField(base.type, name, type, isStatic);
  }

  public boolean isAccessible(int modifiers, Class owner, boolean virtual) {
    return checkAccess(modifiers, owner, virtual);
  }
}
