package com.talnolio.javarebel;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * Immutable map holding one entry.
 */
public class SingleEntryMap extends AbstractMap {
  private final Set entries;

  public SingleEntryMap(Object key, Object value) {
    entries = Collections.singleton(new SimpleImmutableEntry(key, value));
  }

  public Set entrySet() {
    return entries;
  }
}
