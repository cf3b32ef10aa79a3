package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.Iterator;

/**
 * The entries of a RedBlackTree in key order, backed by the tree.
 */
class EntrySetView extends AbstractSet {

  private final RedBlackTree tree;

  EntrySetView(RedBlackTree tree) {
    this.tree = tree;
  }

  public Iterator iterator() {
    return new TreeKeyIterator(tree, tree.firstEntry()) {
      public Object next() {
        return nextNode();
      }
    };
  }

  public int size() {
    return tree.size();
  }

  public boolean contains(Object o) {
    return tree.getMatchingEntry(o) != null;
  }

  public boolean remove(Object o) {
    TreeNode node = tree.getMatchingEntry(o);
    if (node == null) return false;
    tree.deleteEntry(node);
    return true;
  }

  public void clear() {
    tree.clear();
  }
}
