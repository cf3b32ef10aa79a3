package com.talnolio.javarebel;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the keys of a RedBlackTree in order from the given node. A fence key ends the walk before
 * the node holding it.
 */
class TreeKeyIterator implements Iterator {

  static final Object NO_FENCE = new Object();

  private final RedBlackTree tree;
  private final Object fenceKey;
  private TreeNode next;
  private TreeNode lastReturned;
  private int expectedModCount;

  TreeKeyIterator(RedBlackTree tree, TreeNode first) {
    this(tree, first, NO_FENCE);
  }

  TreeKeyIterator(RedBlackTree tree, TreeNode first, Object fenceKey) {
    this.tree = tree;
    this.next = first;
    this.fenceKey = fenceKey;
    this.expectedModCount = tree.modCount;
  }

  public boolean hasNext() {
    return next != null && next.key != fenceKey;
  }

  TreeNode nextNode() {
    if (!hasNext()) throw new NoSuchElementException();
    if (tree.modCount != expectedModCount) throw new ConcurrentModificationException();
    lastReturned = next;
    next = RedBlackTree.successor(next);
    return lastReturned;
  }

  public Object next() {
    return nextNode().key;
  }

  public void remove() {
    if (lastReturned == null) throw new IllegalStateException();
    if (tree.modCount != expectedModCount) throw new ConcurrentModificationException();
    // A node with two children takes its successor's contents, so the walk goes on from it.
    if (lastReturned.left != null && lastReturned.right != null) next = lastReturned;
    tree.deleteEntry(lastReturned);
    expectedModCount = tree.modCount;
    lastReturned = null;
  }
}
