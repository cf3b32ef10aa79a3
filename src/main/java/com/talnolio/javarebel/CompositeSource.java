package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.Resource;

/**
 * Queries several providers in array order, and the earlier provider wins for single lookups.
 */
public final class CompositeSource implements RebelSourceProvider {
  private final RebelSourceProvider[] sources;

  public static RebelSourceProvider ofCollection(Collection col) {
    // A null or empty collection yields null, not an empty composite.
    if (col == null) {
      return null;
    }
    return combine(toSourceArray(col));
  }

  public static RebelSourceProvider combine(RebelSourceProvider source1, RebelSourceProvider source2) {
    // A null side is dropped, so combining with null returns the other provider unchanged.
    if (source1 == null) {
      return source2;
    }
    if (source2 == null) {
      return source1;
    }
    return new CompositeSource(new RebelSourceProvider[] { source1, source2 });
  }

  public static RebelSourceProvider combine(RebelSourceProvider[] sources) {
    if (sources == null || sources.length == 0) {
      return null;
    }
    // A single provider is returned as is, without wrapping.
    if (sources.length == 1) {
      return sources[0];
    }
    return new CompositeSource(sources);
  }

  private CompositeSource(RebelSourceProvider[] sources) {
    // Keeps the caller's array, so later changes to it show through.
    this.sources = sources;
  }

  public Resource getLocalResource(String path) {
    for (int i = 0; i < sources.length; i++) {
      Resource res = sources[i].getLocalResource(path);
      // Returns the first non-null match.
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  public Resource[] getLocalResources(String path) {
    List result = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      Resource[] resources = sources[i].getLocalResources(path);
      if (resources != null && resources.length > 0) {
        result.addAll(Arrays.asList(resources));
      }
    }

    // No matches gives null, never an empty array.
    if (result.isEmpty()) {
      return null;
    }

    return (Resource[]) result.toArray(new Resource[result.size()]);
  }

  public RebelSource[] getRebelSources() {
    List result = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      // This local shadows the field, hence this.sources on the right.
      RebelSource[] sources = this.sources[i].getRebelSources();
      if (sources != null) {
        result.addAll(Arrays.asList(sources));
      }
    }

    if (result.isEmpty()) {
      return null;
    }

    return (RebelSource[]) result.toArray(new RebelSource[result.size()]);
  }

  private static RebelSourceProvider[] toSourceArray(Collection col) {
    return (RebelSourceProvider[]) col.toArray(new RebelSourceProvider[col.size()]);
  }

  public String toString() {
    return "MultiUrlResourceSource " + Arrays.asList(sources);
  }
}
