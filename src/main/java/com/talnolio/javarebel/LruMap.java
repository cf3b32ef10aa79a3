package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most the given number of entries, dropping the least recently used.
 */
public class LruMap extends LinkedHashMap {

  private final int maxSize;

  public LruMap(int maxSize) {
    super(16, 0.75f, true);
    this.maxSize = maxSize;
  }

  protected boolean removeEldestEntry(Map.Entry eldest) {
    return size() > maxSize;
  }

}
