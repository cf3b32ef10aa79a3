/*
 * Holds a read-only snapshot of one class's structure, built from a ClassBytesWriter. The snapshot
 * covers access flags, names in slash-separated internal form, nest data, lookup maps for methods,
 * fields, constructors and member definitions, and ordered lists of references and method keys.
 * The package-private constructor, reached through ClassBytesWriter.build, copies each writer
 * collection and wraps the copy as unmodifiable. Each lookup rebuilds the same MemberPool or
 * NameHash key the writer used and reads the matching map.
 */
package com.talnolio.javarebel;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable holder of a class's structure: members, member definitions and references.
 */
public class ClassBytes {

  public final int access;

  public final String name;

  public final String superName;

  public final String[] interfaces;

  public final String nestHost;

  public final List nestMembers;

  private final Map methods;

  private final Map fields;

  private final Map constructors;

  private final Map memberDefinitions;

  private final List references;

  /**
   * Keys appear in the order recordMethod was called, repeats kept, and may include constructors
   * and generated methods.
   */
  private final List methodKeys;

  ClassBytes(ClassBytesWriter cbw) {
    this.access = cbw.access;
    this.name = cbw.name;
    this.superName = cbw.superName;
    // The array is assigned as-is, so it is the same object the writer holds.
    this.interfaces = cbw.interfaces;
    this.nestHost = cbw.nestHost;
    this.nestMembers = Collections.unmodifiableList(new ArrayList(cbw.nestMembers));
    // Linked copies keep insertion order for methods and fields; constructors and member
    // definitions go into plain HashMaps, so their iteration order is unspecified.
    this.methods = Collections.unmodifiableMap(new LinkedHashMap(cbw.methods));
    this.fields = Collections.unmodifiableMap(new LinkedHashMap(cbw.fields));
    this.constructors = Collections.unmodifiableMap(new HashMap(cbw.constructors));
    // references arrives as a LinkedHashSet, so this list holds each key once, in first-added
    // order.
    this.references = Collections.unmodifiableList(new ArrayList(cbw.references));
    this.methodKeys = Collections.unmodifiableList(new ArrayList(cbw.methodKeys));
    this.memberDefinitions = Collections.unmodifiableMap(new HashMap(cbw.memberDefinitions));
  }

  public FieldInfo getField(String sname, String desc) {
    return (FieldInfo) fields.get(MemberPool.internKey(sname, desc));
  }

  public MethodInfo getConstructor(String desc) {
    return getConstructorNamed("<init>", desc);
  }

  public MethodInfo findMethod(String sname, String desc) {
    // Any name the check accepts is looked up under <init> rather than sname, so constructors are
    // told apart only by descriptor.
    if (NameUtil.isConstructorName(sname)) {
      return getConstructor(desc);
    } else {
      return getMethod(sname, desc);
    }
  }

  public MethodInfo getMethod(String sname, String desc) {
    return (MethodInfo) methods.get(MemberPool.internKey(sname, desc));
  }

  public MethodInfo getConstructorNamed(String sname, String desc) {
    return (MethodInfo) constructors.get(MemberPool.internKey(sname, desc));
  }

  public MemberDefinition getMemberDefinition(String sname) {
    // Keyed by the interned name alone, so a definition is found without a descriptor.
    return (MemberDefinition) memberDefinitions.get(NameHash.intern(sname));
  }

  /** @return {@link MethodInfo} instances collection. */
  public Collection getMethods() {
    return methods.values();
  }

  /** @return the MemberPool keys of the methods in the order they were written. */
  public Collection methodKeys() {
    return methodKeys;
  }

  /** @return {@link FieldInfo} instances collection. */
  public Collection getFields() {
    return fields.values();
  }

  /** @return constructor {@link MethodInfo} instances collection. */
  public Collection getConstructors() {
    return constructors.values();
  }

  public Collection getMemberDefinitions() {
    return memberDefinitions.values();
  }

  public Collection getReferences() {
    return references;
  }

  public String getClassName() {
    // Converts internal form to dotted form, e.g. java/util/Map becomes java.util.Map.
    return name.replace('/', '.');
  }

  public String getSuperClassName() {
    // Requires a non-null superName, otherwise replace throws NullPointerException.
    return superName.replace('/', '.');
  }

  public String toString() {
    // Output starts like 'public class a.B extends c.D implements e.F, g.H {' and is followed by
    // one indented line per field, constructor and method, with a blank line after the fields and
    // after the constructors.
    StringBuffer result = new StringBuffer();
    result.append(Modifier.toString(access) + " class " + name.replace('/', '.'));
    if (superName != null) {
      result.append(" extends " + superName.replace('/', '.'));
    }
    if (interfaces != null && interfaces.length > 0) {
      result.append(" implements ");
      for (int i = 0; i < interfaces.length; i++) {
        result.append(interfaces[i].replace('/', '.'));
        // Puts a comma only between items: with two interfaces, i=0 appends ', ' and i=1, the
        // last, does not.
        if (i != interfaces.length - 1) result.append(", ");
      }
    }
    result.append(" {\n");

    // fields
    for (Iterator i = fields.values().iterator(); i.hasNext();) {
      final FieldInfo fi = (FieldInfo)i.next();

      result.append("  ");
      result.append(fi.toString());
      result.append("\n");
    }
    result.append("\n");

    // constructors
    for (Iterator i = constructors.values().iterator(); i.hasNext();) {
      final MethodInfo mi = (MethodInfo) i.next();

      result.append("  ");
      result.append(mi.toString());
      result.append("\n");
    }
    result.append("\n");

    // methods
    for (Iterator i = methods.values().iterator(); i.hasNext();) {
      final MethodInfo mi = (MethodInfo) i.next();

      result.append("  ");
      result.append(mi.toString());
      result.append("\n");
    }

    return result.toString();
  }
}
