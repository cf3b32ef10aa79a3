/*
 * Presents several VirtualSource instances as one and asks them in array order. Single-value
 * lookups return the first non-null or true answer, so an earlier source hides the same path in
 * later ones. Path listings and RebelSource arrays merge the results of every source. The static
 * factories build no composite for null, empty or one-element input, so callers may get null, the
 * lone source or a composite.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class CompositeSource2 implements VirtualSource {

  /**
   * A null collection yields null, and an empty one reaches combineAll and also yields null.
   */
  public static VirtualSource fromCollection(Collection sources) {
    if (sources == null) return null;
    return combineAll(toSourceArray(sources));
  }

  private static VirtualSource[] toSourceArray(Collection sources) {
    return (VirtualSource[]) sources.toArray(new VirtualSource[sources.size()]);
  }

  /**
   * Joins the given sources. May return a simpler source or null
   */
  public static VirtualSource combine(VirtualSource s1, VirtualSource s2) {
    // When one side is null the other is returned unchanged. For example, combine(null, a) is a,
    // and combine(null, null) is null.
    if (s1 == null) return s2;
    if (s2 == null) return s1;
    return new CompositeSource2(new VirtualSource[] { s1, s2 });
  }

  /**
   * Joins the given sources. May return a simpler source or null
   */
  public static VirtualSource combineAll(VirtualSource[] sources) {
    if (sources == null || sources.length == 0) return null;
    if (sources.length == 1) return sources[0];
    return new CompositeSource2(sources);
  }

  // ======================================================================================================================

  private final VirtualSource[] sources;

  /**
   * The array is stored as passed in, not copied, and its order decides lookup priority.
   */
  private CompositeSource2(VirtualSource[] sources) {
    this.sources = sources;
  }

  public String toString() {
    return Arrays.asList(sources).toString();
  }

  /**
   * The LinkedHashSet drops duplicates and keeps first-seen order, so the first source's paths
   * come first.
   */
  public Set getAllPaths() {
    Set paths = new LinkedHashSet();
    for (int i = 0; i < sources.length; i++) {
      paths.addAll(sources[i].getAllPaths());
    }
    return paths;
  }

  public Set getPathsIn(String resource) {
    Set paths = new LinkedHashSet();
    for (int i = 0; i < sources.length; i++) {
      // Unlike getAllPaths, a null listing from one source is skipped here rather than merged.
      Set sourcePaths = sources[i].getPathsIn(resource);
      if (sourcePaths != null) {
        paths.addAll(sourcePaths);
      }
    }
    return paths;
  }

  /**
   * Sources after the first hit are never asked. With sources [a, b] that both hold "x.txt", b's
   * copy cannot be reached.
   */
  public VirtualResource getResource3(final String relativeUrl) {
    for (int i = 0; i < sources.length; i++) {
      VirtualResource result = sources[i].getResource3(relativeUrl);
      if (result != null) return result;
    }
    return null;
  }

  public boolean hasResource(final String relativeUrl) {
    for (int i = 0; i < sources.length; i++) {
      if (sources[i].hasResource(relativeUrl)) return true;
    }
    return false;
  }

  public byte[] readBytes(final String relativeUrl) {
    for (int i = 0; i < sources.length; i++) {
      byte[] result = sources[i].readBytes(relativeUrl);
      if (result != null) return result;
    }
    return null;
  }

  public URL findURL(final String relativeUrl) {
    for (int i = 0; i < sources.length; i++) {
      URL result = sources[i].findURL(relativeUrl);
      if (result != null) return result;
    }
    return null;
  }

  public String getRealPath2(final String resource) {
    for (int i = 0; i < sources.length; i++) {
      String result = sources[i].getRealPath2(resource);
      if (result != null) return result;
    }
    return null;
  }

  public String getPath2(final String resource) {
    for (int i = 0; i < sources.length; i++) {
      String result = sources[i].getPath2(resource);
      if (result != null) return result;
    }
    return null;
  }

  public RebelSource[] getSources() {
    List result = new ArrayList();
    for (int i = 0; i < sources.length; i++) {
      RebelSource[] partialResult = sources[i].getSources();
      if (partialResult != null) {
        result.addAll(Arrays.asList(partialResult));
      }
    }
    // Returns null rather than an empty array when no source contributes anything.
    if (result.isEmpty()) return null;
    return (RebelSource[])result.toArray(new RebelSource[result.size()]);
  }

}
