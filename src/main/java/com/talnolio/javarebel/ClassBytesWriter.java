/*
 * Collects a class's structure while it is being written, then hands a snapshot to ClassBytes
 * through build. Members are keyed by MemberPool.internKey of name and descriptor, and member
 * definitions by NameHash.intern of the name. recordMethod logs write order separately from the
 * member maps.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * Simple map based mutable holder of class definitions.
 */
public class ClassBytesWriter {

  public int access;

  public String name;

  public String superName;

  public String[] interfaces;

  public String nestHost;

  public List nestMembers = new ArrayList();

  public Map memberDefinitions = new HashMap(1);

  Map methods = new LinkedHashMap(1);

  Map fields = new LinkedHashMap(1);

  Map constructors = new HashMap(1);

  // Each member key once, in the order first referred to.
  Collection references = new LinkedHashSet();
  List methodKeys = new ArrayList();

  public ClassBytesWriter() {
  }

  public void addMethod(MethodInfo mi) {
    // put replaces any member already stored under the same name and descriptor, so the last one
    // added wins, while its map position stays where the key was first inserted.
    methods.put(MemberPool.internKey(mi.getName(), mi.getDescriptor()), mi);
  }

  public void addField(FieldInfo fi) {
    fields.put(MemberPool.internKey(fi.getName(), fi.getDescriptor()), fi);
  }

  public void addConstructor(MethodInfo mi) {
    constructors.put(MemberPool.internKey(mi.getName(), mi.getDescriptor()), mi);
  }

  /**
   * Records the order in which methods (constructors and generated ones included) are written.
   */
  public void recordMethod(String sname, String desc) {
    methodKeys.add(MemberPool.internKey(sname, desc));
  }

  public void addReference(String sclassName, String smemberName) {
    // The key pairs the class name with the member name instead of a descriptor, and the set drops
    // repeats.
    references.add(MemberPool.internKey(sclassName, smemberName));
  }

  public void addMemberDefinition(MemberDefinition definition) {
    memberDefinitions.put(NameHash.intern(definition.name), definition);
  }

  public MethodInfo getMethod(String sname, String desc) {
    return (MethodInfo) methods.get(MemberPool.internKey(sname, desc));
  }

  public FieldInfo getField(String sname, String desc) {
    return (FieldInfo) fields.get(MemberPool.internKey(sname, desc));
  }

  public ClassBytes build() {
    return new ClassBytes(this);
  }

}
