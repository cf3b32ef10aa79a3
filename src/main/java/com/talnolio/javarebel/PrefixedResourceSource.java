/*
 * Presents a VirtualSource as if its paths lived under a fixed prefix. Each lookup accepts only
 * paths starting with the prefix, strips it and asks the delegate, while listings add the prefix
 * back to every path the delegate returns. With prefix "lib/", a request for "lib/a/b.txt" reaches
 * the delegate as "a/b.txt", and a request for "other/x" returns null, false or an empty set
 * without consulting the delegate.
 */
package com.talnolio.javarebel;

import java.net.URL;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

import org.zeroturnaround.javarebel.RebelSource;

public class PrefixedResourceSource
  implements VirtualSource
{
  private final String prefix;
  private final VirtualSource delegate;
  /**
   * Cached so each lookup strips the prefix with one substring call.
   */
  private final int prefixLength;
  
  public PrefixedResourceSource(String pathPrefix, VirtualSource source)
  {
    prefix = pathPrefix;
    delegate = source;
    prefixLength = pathPrefix.length();
  }
  
  public String toString() {
    return prefix + " -> " + delegate.toString();
  }
  
  public Set getAllPaths() {
    // A LinkedHashSet keeps the delegate's iteration order.
    Set result = new LinkedHashSet();
    Iterator iterator = delegate.getAllPaths().iterator();
    while (iterator.hasNext()) {
      String path = (String)iterator.next();
      result.add(prefix + path);
    }
    return result;
  }
  
  public Set getPathsIn(String path) {
    if (!path.startsWith(prefix)) {
      // The shared empty set is immutable, so callers cannot add to it.
      return Collections.EMPTY_SET;
    }
    path = path.substring(prefixLength);
    
    Set result = new LinkedHashSet();
    Iterator iterator = delegate.getPathsIn(path).iterator();
    while (iterator.hasNext()) {
      String p = (String)iterator.next();
      result.add(prefix + p);
    }
    return result;
  }
  
  public VirtualResource getResource3(String path) {
    if (!path.startsWith(prefix)) {
      return null;
    }
    path = path.substring(prefixLength);
    return delegate.getResource3(path);
  }
  
  public boolean hasResource(String path) {
    if (!path.startsWith(prefix)) {
      return false;
    }
    
    return delegate.hasResource(path.substring(prefixLength));
  }
  
  public byte[] readBytes(String path) {
    if (!path.startsWith(prefix)) {
      return null;
    }
    
    return delegate.readBytes(path.substring(prefixLength));
  }
  
  public URL findURL(String path) {
    if (!path.startsWith(prefix)) {
      return null;
    }
    
    return delegate.findURL(path.substring(prefixLength));
  }
  
  public String getRealPath2(String path) {
    if (!path.startsWith(prefix)) {
      return null;
    }
    return delegate.getRealPath2(path.substring(prefixLength));
  }
  
  public String getPath2(String path) {
    if (!path.startsWith(prefix)) {
      return null;
    }
    return delegate.getPath2(path.substring(prefixLength));
  }
  
  /**
   * Passed straight through, as it takes no path to check.
   */
  public RebelSource[] getSources() {
    return delegate.getSources();
  }
}
