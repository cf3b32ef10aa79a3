package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.SortedSet;

/**
 * The keys of a RedBlackTree, backed by the tree. Subclasses give the iterator and the ranges with
 * explicit bounds.
 */
abstract class KeySetView extends AbstractSet implements SortedKeySet {

  private final RedBlackTree tree;

  KeySetView(RedBlackTree tree) {
    this.tree = tree;
  }

  public abstract SortedKeySet subSet(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive);

  public abstract SortedKeySet headSet(Object toKey, boolean inclusive);

  public abstract SortedKeySet tailSet(Object fromKey, boolean inclusive);

  public int size() {
    return tree.size();
  }

  public boolean isEmpty() {
    return tree.isEmpty();
  }

  public void clear() {
    tree.clear();
  }

  public boolean contains(Object o) {
    return tree.containsKey(o);
  }

  public boolean remove(Object o) {
    TreeNode node = tree.getEntry(o);
    if (node == null) return false;
    tree.deleteEntry(node);
    return true;
  }

  public SortedSet subSet(Object fromKey, Object toKey) {
    return subSet(fromKey, true, toKey, false);
  }

  public SortedSet headSet(Object toKey) {
    return headSet(toKey, false);
  }

  public SortedSet tailSet(Object fromKey) {
    return tailSet(fromKey, true);
  }

  public SortedKeySet subSetView(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive) {
    return subSet(fromElement, fromInclusive, toElement, toInclusive);
  }

  public SortedKeySet headSetView(Object toElement, boolean toInclusive) {
    return headSet(toElement, toInclusive);
  }

  public SortedKeySet tailSetView(Object fromElement, boolean fromInclusive) {
    return tailSet(fromElement, fromInclusive);
  }
}
