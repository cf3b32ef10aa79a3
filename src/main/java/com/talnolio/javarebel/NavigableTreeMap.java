package com.talnolio.javarebel;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * A range of a RedBlackTree, backed by the tree. fromStart / toEnd mean that side is unbounded;
 * otherwise lo / hi bound it, inclusive or not.
 */
abstract class NavigableTreeMap extends AbstractMap implements NavigableSortedMap {

  /** The backing tree. */
  final RedBlackTree root;

  protected final boolean fromStart;
  protected final Object lo;
  protected final boolean loInclusive;
  protected final boolean toEnd;
  protected final Object hi;
  protected final boolean hiInclusive;

  NavigableTreeMap(RedBlackTree root, boolean fromStart, Object lo, boolean loInclusive,
      boolean toEnd, Object hi, boolean hiInclusive) {
    if (!fromStart && !toEnd) {
      if (RedBlackTree.compareKeys(lo, hi, root.comparator) > 0) throw new IllegalArgumentException("fromKey > toKey");
    } else {
      // Type and null checks of the given bounds
      if (!fromStart) RedBlackTree.compareKeys(lo, lo, root.comparator);
      if (!toEnd) RedBlackTree.compareKeys(hi, hi, root.comparator);
    }
    this.root = root;
    this.fromStart = fromStart;
    this.lo = lo;
    this.loInclusive = loInclusive;
    this.toEnd = toEnd;
    this.hi = hi;
    this.hiInclusive = hiInclusive;
  }

  protected abstract TreeNode firstNode();

  protected abstract TreeNode lastNode();

  protected abstract TreeNode toEntry(TreeNode n);

  public abstract NavigableSortedMap subRange(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive);

  public abstract NavigableSortedMap headRange(Object toKey, boolean inclusive);

  public abstract NavigableSortedMap tailRange(Object fromKey, boolean inclusive);

  private boolean tooLow(Object key) {
    if (fromStart) return false;
    int c = RedBlackTree.compareKeys(key, lo, root.comparator);
    return c < 0 || (c == 0 && !loInclusive);
  }

  private boolean tooHigh(Object key) {
    if (toEnd) return false;
    int c = RedBlackTree.compareKeys(key, hi, root.comparator);
    return c > 0 || (c == 0 && !hiInclusive);
  }

  boolean inRange(Object key) {
    return !tooLow(key) && !tooHigh(key);
  }

  /**
   * With inclusive false, a key equal to an exclusive bound still counts as in range.
   */
  boolean inRange(Object key, boolean inclusive) {
    if (inclusive) return inRange(key);
    return (fromStart || RedBlackTree.compareKeys(key, lo, root.comparator) >= 0)
        && (toEnd || RedBlackTree.compareKeys(hi, key, root.comparator) >= 0);
  }

  /**
   * The node with the lowest key in range, or null.
   */
  final TreeNode lowestNode() {
    TreeNode e = fromStart ? root.firstEntry() : (loInclusive ? root.ceilingEntry(lo) : root.higherEntry(lo));
    return e == null || tooHigh(e.key) ? null : e;
  }

  /**
   * The node with the highest key in range, or null.
   */
  final TreeNode highestNode() {
    TreeNode e = toEnd ? root.lastEntry() : (hiInclusive ? root.floorEntry(hi) : root.lowerEntry(hi));
    return e == null || tooLow(e.key) ? null : e;
  }

  public Comparator comparator() {
    return root.comparator();
  }

  public Object firstKey() {
    TreeNode e = firstNode();
    if (e == null) throw new NoSuchElementException();
    return e.key;
  }

  public Object lastKey() {
    TreeNode e = lastNode();
    if (e == null) throw new NoSuchElementException();
    return e.key;
  }

  public boolean isEmpty() {
    return firstNode() == null;
  }

  public int size() {
    int n = 0;
    for (Iterator it = entrySet().iterator(); it.hasNext(); it.next()) n++;
    return n;
  }

  public void clear() {
    for (Iterator it = entrySet().iterator(); it.hasNext();) {
      it.next();
      it.remove();
    }
  }

  public boolean containsKey(Object key) {
    return inRange(key) && root.containsKey(key);
  }

  public Object get(Object key) {
    return inRange(key) ? root.get(key) : null;
  }

  public Set entrySet() {
    return new AbstractSet() {
      public Iterator iterator() {
        TreeNode last = lastNode();
        TreeNode fence = last == null ? null : RedBlackTree.successor(last);
        return new TreeKeyIterator(root, last == null ? null : firstNode(), fence == null ? TreeKeyIterator.NO_FENCE : fence.key) {
          public Object next() {
            return toEntry(nextNode());
          }
        };
      }

      public int size() {
        return NavigableTreeMap.this.size();
      }
    };
  }

  public Set keySet() {
    return new NavigableKeySet(this);
  }

  public NavigableSortedMap rangeWithBounds(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
    return subRange(fromKey, fromInclusive, toKey, toInclusive);
  }

  public NavigableSortedMap headWithBound(Object toKey, boolean toInclusive) {
    return headRange(toKey, toInclusive);
  }

  public NavigableSortedMap tailWithBound(Object fromKey, boolean fromInclusive) {
    return tailRange(fromKey, fromInclusive);
  }

  NavigableTreeMap subMapView(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive) {
    return (NavigableTreeMap) subRange(fromKey, fromInclusive, toKey, toInclusive);
  }

  NavigableTreeMap headMapView(Object toKey, boolean inclusive) {
    return (NavigableTreeMap) headRange(toKey, inclusive);
  }

  NavigableTreeMap tailMapView(Object fromKey, boolean inclusive) {
    return (NavigableTreeMap) tailRange(fromKey, inclusive);
  }

  public SortedMap subMap(Object fromKey, Object toKey) {
    return subRange(fromKey, true, toKey, false);
  }

  public SortedMap headMap(Object toKey) {
    return headRange(toKey, false);
  }

  public SortedMap tailMap(Object fromKey) {
    return tailRange(fromKey, true);
  }
}
