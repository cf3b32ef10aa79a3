package com.talnolio.javarebel;

import java.util.Comparator;
import java.util.Iterator;

/**
 * Key set backed by a RedBlackTree, so it follows the tree's key order and comparator.
 */
class TreeMapKeySet extends KeySetView {
  private final RedBlackTree map;

  TreeMapKeySet(RedBlackTree map) {
    super(map);
    this.map = map;
  }

  public Iterator iterator() {
    // Iterates from the smallest entry upward.
    return new TreeKeyIterator(this.map, this.map.firstEntry());
  }

  public Object first() {
    return this.map.firstKey();
  }

  public Object last() {
    return this.map.lastKey();
  }

  public Comparator comparator() {
    return this.map.comparator();
  }

  public SortedKeySet subSet(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
    // The cast relies on the range map's keySet returning a SortedKeySet; the inclusive flags
    // choose closed or open bounds.
    return (SortedKeySet)this.map.rangeWithBounds(fromKey, fromInclusive, toKey, toInclusive).keySet();
  }

  public SortedKeySet headSet(Object toKey, boolean inclusive) {
    return (SortedKeySet)this.map.headWithBound(toKey, inclusive).keySet();
  }

  public SortedKeySet tailSet(Object fromKey, boolean inclusive) {
    return (SortedKeySet)this.map.tailWithBound(fromKey, inclusive).keySet();
  }
}
