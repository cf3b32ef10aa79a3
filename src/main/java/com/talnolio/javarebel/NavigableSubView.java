/*
 * A bounded view over a RedBlackTree. The superclass holds the bounds and their inclusive flags,
 * while this class supplies the tree's comparator, maps the first and last nodes to the lowest and
 * highest in range, and builds narrower views that share the same tree.
 */
package com.talnolio.javarebel;

import java.util.Comparator;

class NavigableSubView extends NavigableTreeMap {

  private final RedBlackTree outer;

  NavigableSubView(RedBlackTree outer, boolean fromStart, Object lo, boolean loInclusive, boolean toEnd, Object hi, boolean hiInclusive) {
    super(outer, fromStart, lo, loInclusive, toEnd, hi, hiInclusive);
    this.outer = outer;
  }
  
  public Comparator comparator() {
    return outer.comparator;
  }
  
  protected TreeNode firstNode() {
    return lowestNode();
  }
  
  protected TreeNode lastNode() {
    return highestNode();
  }
  
  protected TreeNode toEntry(TreeNode n) {
    return RedBlackTree.entryOf(n);
  }
  
  public NavigableSortedMap subRange(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
    if (!inRange(fromKey, fromInclusive)) throw new IllegalArgumentException("fromKey out of range");
    if (!inRange(toKey, toInclusive)) throw new IllegalArgumentException("toKey out of range");
    // Both ends are given explicitly, so fromStart and toEnd are false.
    return new NavigableSubView(outer, false, fromKey, fromInclusive, false, toKey, toInclusive);
  }

  public NavigableSortedMap headRange(Object toKey, boolean inclusive) {
    if (!inRange(toKey, inclusive)) throw new IllegalArgumentException("toKey out of range");
    // Only the upper side changes; the lower bound, its inclusive flag and fromStart are carried
    // over from this view.
    return new NavigableSubView(outer, this.fromStart, this.lo, this.loInclusive, false, toKey, inclusive);
  }

  public NavigableSortedMap tailRange(Object fromKey, boolean inclusive) {
    if (!inRange(fromKey, inclusive)) throw new IllegalArgumentException("fromKey out of range");
    // Mirror of headRange: the upper bound, hiInclusive and toEnd are kept.
    return new NavigableSubView(outer, false, fromKey, inclusive, this.toEnd, this.hi, this.hiInclusive);
  }
}
