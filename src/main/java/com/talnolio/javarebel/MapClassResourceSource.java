/*
 * Keeps class bytecode as BytecodeResources in a map keyed by class file path, such as
 * "a/B.class", so added or replaced classes can be served by name; class lookups take dotted
 * names, while local lookups take the path itself.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Resource;

public class MapClassResourceSource implements ClassResourceSource {
  private final String prefix;
  /**
   * Entries are never removed, so each key keeps one BytecodeResource for as long as this source
   * lives.
   */
  private final Map resources = new HashMap();

  public MapClassResourceSource(String prefix) {
    this.prefix = prefix;
  }

  /**
   * With prefix "p", adding "a.B" creates a resource with URL text "jrbytecode:/p/a/B.class";
   * adding "a.B" again only swaps the bytes, so the same Resource and its URL stay valid for
   * anyone holding them.
   */
  public Resource addResource(String name, byte[] bytecode) {
    String classFilePath = toClassFilePath(name);
    BytecodeResource resource = (BytecodeResource)resources.get(classFilePath);
    if (resource == null) {
      String url = new StringBuffer()
      .append('/')
      .append(prefix)
      .append('/')
      .append(classFilePath).toString();
      resource = new BytecodeResource(url, bytecode);
      resources.put(classFilePath, resource);
    } else {
      // Replace the bytecodes; reuse resource.
      resource.setBytes(bytecode);
    }
    return resource;
  }

  public Resource getClassResource(String name) {
    String classFilePath = toClassFilePath(name);
    return (Resource)resources.get(classFilePath);
  }

  public Resource getLocalResource(String name) {
    return (Resource)resources.get(name);
  }

  public Resource[] getLocalResources(String name) {
    Resource resource = getLocalResource(name);
    // Returns null, not an empty array, when nothing is stored under the name.
    return resource == null ? null : new Resource[]{ resource };
  }

  private static String toClassFilePath(String name) {
    return new StringBuffer().append(name.replace('.', '/')).append(".class").toString();
  }
}
