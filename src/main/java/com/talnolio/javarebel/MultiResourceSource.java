/*
 * Presents several resource sources as one, queried in array order. The factories drop null
 * sources and return null when none remain; combine with one null argument returns the other
 * argument unchanged. A single lookup returns the first non-null hit, and the multi lookup
 * concatenates all non-empty results.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.javarebel.Resource;
import org.zeroturnaround.javarebel.ResourceSource;

/**
 * 
 * resource source that combines several other sources
 * 
 */
public final class MultiResourceSource implements ResourceSource {
  
  private final ResourceSource[] sources;
  
  public static ResourceSource combine(ResourceSource s0, ResourceSource s1) {
    // With both arguments null, this returns s1, which is null.
    if (s0 == null) return s1;
    if (s1 == null) return s0;
    return new MultiResourceSource(new ResourceSource[] {s0, s1});
  }
  
  public static ResourceSource combineAll(ResourceSource[] sources) {
    if (sources == null) return null;
    return combineCollection(Arrays.asList(sources));
  }
  
  public static ResourceSource combineCollection(Collection sources) {
    if (sources == null) return null;
    
    // The copy makes removal possible, since the Arrays.asList list from combineAll is fixed-size.
    // It also leaves the caller's collection untouched: [a, null, b] becomes [a, b], and [null]
    // becomes empty and yields null.
    sources = new ArrayList(sources);
    for (Iterator it = sources.iterator(); it.hasNext();) {
      ResourceSource rs = (ResourceSource) it.next();
      if (rs == null) it.remove();
    }
    if (sources.isEmpty()) return null;
    
    return new MultiResourceSource(toSourceArray(sources));
  }

  private MultiResourceSource(ResourceSource[] sources) {
    this.sources = sources;
  }

  public Resource getLocalResource(String resName) {
    for (int i = 0; i < sources.length; i++) {
      Resource r = sources[i].getLocalResource(resName);
      // An earlier source shadows the same name in every later source.
      if (r != null) return r;
    }
    return null;
  }

  public Resource[] getLocalResources(String name) {
    List list = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] r = sources[i].getLocalResources(name);
      if (r != null && r.length > 0) list.addAll(Arrays.asList(r));
    }
    // Returns null, not an empty array, when no source has a match.
    if (list.isEmpty()) return null;

    return (Resource[]) list.toArray(new Resource[list.size()]);
  }
  

  private static ResourceSource[] toSourceArray(Collection c) {
    return (ResourceSource[]) c.toArray(new ResourceSource[c.size()]);
  }

  public String toString() {
    return "MultiResourceSource " + Arrays.asList(sources);
  }
  
}
