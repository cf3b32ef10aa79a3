package com.talnolio.javarebel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/**
 * Sorted map backed by a red-black tree.
 */
public class RedBlackTree extends java.util.AbstractMap
        implements NavigableSortedMap,
                   Serializable {

    /**
     * The comparator used to maintain order in this tree map, or null if none.
     * <p/>
     * If null, keys are compared by their natural ordering.
     */
    final Comparator comparator;

    /**
     * The top of the tree
     */
    private transient TreeNode root;

    /**
     * The number of entries in the tree
     */
    private transient int size = 0;

    /**
     * The number of structural modifications to the tree.
     */
    transient int modCount = 0;

    /**
     * Created on the first call to entrySet() and reused after that; clone() clears it so a copy
     * never shares this tree's view.
     */
    private transient EntrySetView entrySetView;

    /**
     * Created on the first call to getKeySetView() and reused after that; clone() clears it for
     * the same reason as entrySetView.
     */
    private transient KeySetView keySetView;

    public RedBlackTree() {
        // This is the only place the comparator is set, so every tree built here orders keys
        // naturally and every key must implement Comparable.
        this.comparator = null;
    }

    public int size() {
        return size;
    }

    public void clear() {
        // Dropping the root discards every node at once; modCount still moves because this is a
        // structural change.
        root = null;
        size = 0;
        modCount++;
    }

    public Object clone() {
        RedBlackTree clone = null;
        try {
            clone = (RedBlackTree) super.clone();
        } catch (CloneNotSupportedException e) {
            // can't happen
            throw new InternalError();
        }
        // super.clone() copies fields shallowly, so the copy would share this tree's nodes and
        // views; reset them and rebuild from this map's sorted entries.
        clone.root = null;
        clone.size = 0;
        clone.modCount = 0;
        clone.entrySetView = null;
        clone.keySetView = null;

        // An empty source leaves the copy with a null root and size 0.
        if (!isEmpty()) {
            clone.buildFromIterator(entrySet().iterator(), size);
        }

        return clone;
    }

    private void writeObject(ObjectOutputStream s) throws IOException {
        s.defaultWriteObject();
        s.writeInt(size);
        for (TreeNode e = firstEntry(); e != null; e = successor(e)) {
            s.writeObject(e.key);
            s.writeObject(e.value);
        }
    }

    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        int n = s.readInt();
        for (int i = 0; i < n; i++) {
            Object key = s.readObject();
            put(key, s.readObject());
        }
    }

    /**
     * Replacing the value of an existing key changes neither size nor modCount; only adding a new
     * node counts as a structural change.
     */
    public Object put(Object key, Object value) {
        // An empty tree takes the key as root without comparing it to anything.
        if (root == null) {
            root = new TreeNode(key, value);
            size++;
            modCount++;
            return null;
        } else {
            for (TreeNode t = root; ;) {
                int cmp = compareKeys(key, t.getKey(), comparator);
                if (0 == cmp) {
                    return t.setValue(value);
                } else if (cmp <= 0) {
                    if (t.left != null) {
                        t = t.left;
                    } else {
                        size++;
                        modCount++;
                        TreeNode newNode = new TreeNode(key, value);
                        newNode.parent = t;
                        t.left = newNode;
                        // The new node is linked in before rebalancing, since the fix-up walks
                        // parent links upward.
                        fixAfterInsertion(newNode);
                        return null;
                    }
                } else {
                    if (t.right != null) {
                        t = t.right;
                    } else {
                        size++;
                        modCount++;
                        TreeNode newNode = new TreeNode(key, value);
                        newNode.parent = t;
                        t.right = newNode;
                        fixAfterInsertion(newNode);
                        return null;
                    }
                }
            }
        }
    }

    /**
     * A key mapped to null and an absent key both return null; containsKey tells them apart.
     */
    public Object get(Object key) {
        TreeNode node = getEntry(key);
        return node == null ? null : node.getValue();
    }

    public boolean containsKey(Object key) {
        return getEntry(key) != null;
    }

    public Set entrySet() {
        if (entrySetView == null)
            entrySetView = new EntrySetView(this);
        return entrySetView;
    }

    /**
     * Returns the successor of the specified Entry, or null if no such.
     */
    static TreeNode successor(TreeNode t) {
        // With a right subtree, the successor is its leftmost node.
        if (t.right != null) {
            TreeNode p = t.right;
            while (p.left != null) {
                p = p.left;
            }
            return p;
        } else {
            // Otherwise climb while coming from a right child; the first ancestor reached from its
            // left side is next, or null when t holds the largest key.
            TreeNode p = t.parent;
            TreeNode ch = t;
            while (p != null && ch == p.right) {
                ch = p;
                p = p.parent;
            }
            return p;
        }
    }

    /**
     * Returns this map's entry for the given key, or null if the map
     * does not contain an entry for the key.
     *
     * @return this map's entry for the given key, or
     *         <tt>null</tt> if the map does not contain an entry
     *         for the key.
     */
    TreeNode getEntry(Object key) {
        // The comparison path is chosen once, outside the loop, instead of testing comparator at
        // every node.
        TreeNode p = root;
        if (comparator != null) {
            while (p != null) {
                int cmp = comparator.compare(key, p.key);
                if (0 == cmp) {
                    return p;
                } else {
                    p = (cmp < 0 ? p.left : p.right);
                }
            }
            return null;
        } else {
            // With natural ordering a non-Comparable key fails this cast with ClassCastException
            // even on an empty tree, while a null key only throws once there is a node to compare
            // against.
            Comparable k = (Comparable) key;
            while (p != null) {
                int cmp = k.compareTo(p.key);
                if (0 == cmp) {
                    return p;
                } else {
                    p = (cmp < 0 ? p.left : p.right);
                }
            }
            return null;
        }
    }

    /**
     * Returns the lowest entry whose key is strictly greater than the
     * supplied key, or <tt>null</tt> if there is no such entry.
     */
    TreeNode higherEntry(Object key) {
        // Keys {10,20,30}: higherEntry(20) gives 30, higherEntry(5) gives 10, higherEntry(30)
        // gives null.
        TreeNode p = root;
        if (p == null) {
            return null;
        }

        while (true) {
            int cmp = compareKeys(key, p.key, comparator);
            // Going left keeps p as the best candidate, so a greater p with no left child is the
            // answer.
            if (cmp < 0) {
                if (p.left != null) {
                    p = p.left;
                } else {
                    return p;
                }
            } else {
                // An equal key is not strictly greater, so it is passed over like a smaller one.
                if (p.right != null) {
                    p = p.right;
                } else {
                    // Climb to the nearest ancestor holding a greater key
                    TreeNode parent = p.parent;
                    TreeNode ch = p;
                    while (parent != null && ch == parent.right) {
                        ch = parent;
                        parent = parent.parent;
                    }
                    return parent;
                }
            }
        }
    }

    /**
     * The leftmost node holds the smallest key; null when the tree is empty.
     */
    final TreeNode firstEntry() {
        TreeNode t = root;
        if (t == null) {
            return null;
        }
        while (t.left != null) {
            t = t.left;
        }
        return t;
    }

    /**
     * The rightmost node holds the largest key; null when the tree is empty.
     */
    final TreeNode lastEntry() {
        TreeNode t = root;
        if (t == null) {
            return null;
        }
        while (t.right != null) {
            t = t.right;
        }
        return t;
    }

    /**
     * Returns the lowest entry whose key is >= than
     * supplied key, or <tt>null</tt> if there is no such entry.
     */
    TreeNode ceilingEntry(Object key) {
        // Same walk as higherEntry except an equal key is returned at once. Keys {10,20,30}:
        // ceilingEntry(20) gives 20, ceilingEntry(25) gives 30, ceilingEntry(35) gives null.
        TreeNode p = root;
        if (p == null) {
            return null;
        }

        while (true) {
            int cmp = compareKeys(key, p.key, comparator);
            if (cmp < 0) {
                if (p.left != null) {
                    p = p.left;
                } else {
                    return p;
                }
            } else if (cmp > 0) {
                if (p.right != null) {
                    p = p.right;
                } else {
                    // Climb to the nearest ancestor holding a greater key
                    TreeNode parent = p.parent;
                    TreeNode ch = p;
                    while (parent != null && ch == parent.right) {
                        ch = parent;
                        parent = parent.parent;
                    }
                    return parent;
                }
            } else {
                return p;
            }
        }
    }

    /**
     * Returns the greatest entry whose key is strictly less than the
     * supplied key, or <tt>null</tt> if there is no such entry.
     */
    TreeNode lowerEntry(Object key) {
        // Mirror image of higherEntry. Keys {10,20,30}: lowerEntry(20) gives 10, lowerEntry(35)
        // gives 30, lowerEntry(10) gives null.
        TreeNode p = root;
        if (p == null) {
            return null;
        }

        while (true) {
            int cmp = compareKeys(key, p.key, comparator);
            if (cmp > 0) {
                if (p.right != null) {
                    p = p.right;
                } else {
                    return p;
                }
            } else {
                if (p.left != null) {
                    p = p.left;
                } else {
                    // Climb to the nearest ancestor holding a smaller key
                    TreeNode parent = p.parent;
                    TreeNode ch = p;
                    while (parent != null && ch == parent.left) {
                        ch = parent;
                        parent = parent.parent;
                    }
                    return parent;
                }
            }
        }
    }

    /**
     * Returns the greatest entry whose key is <= to
     * supplied key, or <tt>null</tt> if there is no such entry.
     */
    TreeNode floorEntry(Object key) {
        // Keys {10,20,30}: floorEntry(20) gives 20, floorEntry(25) gives 20, floorEntry(5) gives
        // null.
        TreeNode p = root;
        if (p == null) {
            return null;
        }

        while (true) {
            int cmp = compareKeys(key, p.key, comparator);
            if (cmp > 0) {
                if (p.right != null) {
                    p = p.right;
                } else {
                    return p;
                }
            } else if (cmp < 0) {
                if (p.left != null) {
                    p = p.left;
                } else {
                    // Climb to the nearest ancestor holding a smaller key
                    TreeNode parent = p.parent;
                    TreeNode ch = p;
                    while (parent != null && ch == parent.left) {
                        ch = parent;
                        parent = parent.parent;
                    }
                    return parent;
                }
            } else {
                return p;
            }
        }
    }

    /**
     * The greatest key less than or equal to the given key, or null.
     */
    public Object floorKey(Object key) {
        TreeNode e = floorEntry(key);
        return e == null ? null : e.key;
    }

    /**
     * The least key greater than or equal to the given key, or null.
     */
    public Object ceilingKey(Object key) {
        TreeNode e = ceilingEntry(key);
        return e == null ? null : e.key;
    }

    /**
     * The node as a sub-map hands it out; null stays null.
     */
    static TreeNode entryOf(TreeNode e) {
        return e;
    }

    /**
     * Rebuilds the tree from a sorted iterator of entries.
     *
     * @param it sorted set iterator
     * @param size Number of entries in it
     */
    void buildFromIterator(Iterator it, int size) {
        // Replaces the whole tree. The iterator must yield at least size entries in ascending key
        // order; too few makes it.next() throw NoSuchElementException, and extras are left unread.
        modCount++;
        this.size = size;

        // level becomes the bit length of size, which is the depth of the deepest nodes: size 0
        // gives 0, 1 gives 1, 3 gives 2, 4 gives 3, 7 gives 3.
        int level = 0;
        for (int n = 1; n - 1 < size; n <<= 1 /* shift */) {
            ++level; // log2(n)
        }

        root = buildTree(it, size, 0, level);
    }

    /**
     * Builds a balanced subtree of size nodes, consuming entries in order; level is the depth of
     * the node made by this call, 1 for the root.
     */
    private static TreeNode buildTree(Iterator it, int size, int level, int maxLevel) {
        ++level;
        TreeNode parent;
        if (size == 0) {
            parent = null;
        } else {
            int totalNodes = size - 1;
            // The left side takes the smaller half, so the right side is never smaller: size 6
            // leaves 5 to split into 2 left and 3 right.
            int numLeftNodes = totalNodes >> 1 /* bit shift */;
            int numRightNodes = (totalNodes - numLeftNodes);
            // Build left leaves first (in order)
            TreeNode left = buildTree(it, numLeftNodes, level, maxLevel);
            // Taking this entry between the two recursive calls follows in-order traversal, so
            // sorted input yields a valid search tree.
            Map.Entry entry = (Map.Entry) it.next();
            // Build right leaves
            TreeNode right = buildTree(it, numRightNodes, level, maxLevel);
            // add parent
            parent = new TreeNode(entry.getKey(), entry.getValue());
            if (left != null) {
                parent.left = left;
                left.parent = parent;
            }
            if (right != null) {
                parent.right = right;
                right.parent = parent;
            }
            // Only nodes on the deepest level, the only one that may be partly filled, are made
            // red; every shallower level is complete.
            if (level == maxLevel) {
                parent.black = false;
            }
        }
        return parent;
    }

    // Red-black mechanics

    /**
     * Deletes a node and rebalances the subtree rooted there
     */
    void deleteEntry(TreeNode p) {
        // A lone root needs no rebalancing; removing it empties the tree.
        if (p.left == null && p.right == null && p.parent == null) {
            root = null;
            size = 0;
            modCount++;
            return;
        }

        // If strictly internal, copy successor's element to p and then make p
        // point to successor.
        if (p.left != null && p.right != null) {
            // The successor has no left child, so after this swap p has at most one child. The
            // node that held the removed key now carries the successor's key and value.
            final TreeNode nextNode = successor(p);
            p.key = nextNode.key;
            p.value = nextNode.value;
            p = nextNode;
        }

        // Start fixup at replacement node, if it exists.
        TreeNode replacement = (p.left != null ? p.left : p.right);

        // With no children, fixAfterDeletion runs while p is still linked, using p in place of the
        // missing black leaf; unlinking first would leave it no parent or sibling to work from.
        if (p.left == null && p.right == null) {
            // No children: rebalance first, then unlink from the parent
            if (p.black) {
                fixAfterDeletion(p);
            }
            if (p.parent != null) {
                if (p == p.parent.left) {
                    p.parent.left = null;
                } else if (p == p.parent.right) {
                    p.parent.right = null;
                }
                p.parent = null;
            }
        } else {
            replacement.parent = p.parent;
            if (p.parent == null) {
                root = replacement;
            } else if (p == p.parent.left) {
                p.parent.left = replacement;
            } else {
                p.parent.right = replacement;
            }

            // Null out links, so they are OK to use by fixAfterDeletion.
            p.left = p.right = p.parent = null;

            // Fix replacement
            if (p.black) {
                // Removing a black node shortens black paths by one; a red p needs no repair.
                fixAfterDeletion(replacement);
            }
        }
        size--;
        modCount++;
    }

    /**
     * Null links count as black leaves, so the fix-up code can test a missing uncle or sibling
     * directly.
     */
    static boolean isBlack(TreeNode p) {
        return p == null || p.black;
    }

    /**
     * These null-tolerant accessors let the fix-up loops walk near the root without separate null
     * checks.
     */
    static TreeNode parentOf(TreeNode p) {
        return p == null ? null : p.parent;
    }

    private static void setColor(TreeNode p, boolean c) {
        if (p != null) {
            p.black = c;
        }
    }

    private static TreeNode leftOf(TreeNode p) {
        return p == null ? null : p.left;
    }

    private static TreeNode rightOf(TreeNode p) {
        return p == null ? null : p.right;
    }

    /**
     * Moves p's right child up into p's place.
     */
    private final void rotateLeft(TreeNode p) {
        // p must have a right child. In-order key order is unchanged; only the shape moves.
        TreeNode r = p.right;
        p.right = r.left;
        if (r.left != null) {
            r.left.parent = p;
        }
        r.parent = p.parent;
        if (p.parent == null) {
            // Rotating at the root hands the root to r.
            root = r;
        } else if (p.parent.left == p) {
            p.parent.left = r;
        } else {
            p.parent.right = r;
        }
        r.left = p;
        p.parent = r;
    }

    /**
     * Moves p's left child up into p's place.
     */
    private final void rotateRight(TreeNode p) {
        // p must have a left child. In-order key order is unchanged; only the shape moves.
        TreeNode l = p.left;
        p.left = l.right;
        if (l.right != null) {
            l.right.parent = p;
        }
        l.parent = p.parent;
        if (p.parent == null) {
            root = l;
        } else if (p.parent.right == p) {
            p.parent.right = l;
        } else {
            p.parent.left = l;
        }
        l.right = p;
        p.parent = l;
    }

    /**
     * Restores the red-black properties after inserting x.
     */
    private final void fixAfterInsertion(final TreeNode x) {
        TreeNode x2 = x;
        // A new node starts red, so black heights stay equal and only a red parent can break the
        // rules.
        x2.black = false;

        while (x2 != null && x2 != root && !x2.parent.black) {
            if (parentOf(x2) == leftOf(parentOf(parentOf(x2)))) {
                TreeNode y = rightOf(parentOf(parentOf(x2)));
                // Red uncle: push the grandparent's black down to parent and uncle, then continue
                // from the grandparent, which may now be red under a red parent.
                if (!isBlack(y)) {
                    setColor(parentOf(x2), true);
                    setColor(y, true);
                    setColor(parentOf(parentOf(x2)), false);
                    x2 = parentOf(parentOf(x2));
                } else {
                    // Inner grandchild: rotate at the parent first so the red pair lines up on the
                    // outside.
                    if (x2 == rightOf(parentOf(x2))) {
                        x2 = parentOf(x2);
                        rotateLeft(x2);
                    }
                    // Outer grandchild: recolor and rotate at the grandparent; the new subtree top
                    // is black, which ends the loop.
                    setColor(parentOf(x2), true);
                    setColor(parentOf(parentOf(x2)), false);
                    if (parentOf(parentOf(x2)) != null) {
                        rotateRight(parentOf(parentOf(x2)));
                    }
                }
            } else {
                // Mirror image, with the parent as a right child.
                TreeNode y = leftOf(parentOf(parentOf(x2)));
                if (!isBlack(y)) {
                    setColor(parentOf(x2), true);
                    setColor(y, true);
                    setColor(parentOf(parentOf(x2)), false);
                    x2 = parentOf(parentOf(x2));
                } else {
                    if (x2 == leftOf(parentOf(x2))) {
                        x2 = parentOf(x2);
                        rotateRight(x2);
                    }
                    setColor(parentOf(x2), true);
                    setColor(parentOf(parentOf(x2)), false);
                    if (parentOf(parentOf(x2)) != null) {
                        rotateLeft(parentOf(parentOf(x2)));
                    }
                }
            }
        }
        // Forcing the root black may add one to the black height of every path.
        root.black = true;
    }

    /**
     * Restores the red-black properties after removing a black node.
     */
    private final TreeNode fixAfterDeletion(TreeNode x) {
        // x carries one extra black. The loop moves it up or absorbs it; a red x or reaching the
        // root ends it, and the final setColor turns x black.
        while (x != root && isBlack(x)) {
            if (x == leftOf(parentOf(x))) {
                TreeNode sib = rightOf(parentOf(x));

                // Red sibling: rotate so x gets a black sibling, then handle the black-sibling
                // cases.
                if (!isBlack(sib)) {
                    setColor(sib, true);
                    setColor(parentOf(x), false);
                    rotateLeft(parentOf(x));
                    sib = rightOf(parentOf(x));
                }

                // Both nephews black: make the sibling red and move the extra black up to the
                // parent.
                if (isBlack(leftOf(sib)) &&
                        isBlack(rightOf(sib))) {
                    setColor(sib, false);
                    x = parentOf(x);
                } else {
                    // Far nephew black: rotate at the sibling so the red nephew becomes the far
                    // one.
                    if (isBlack(rightOf(sib))) {
                        setColor(leftOf(sib), true);
                        setColor(sib, false);
                        rotateRight(sib);
                        sib = rightOf(parentOf(x));
                    }
                    // The sibling takes the parent's color, parent and far nephew turn black, and
                    // the rotation at the parent absorbs the extra black; setting x to root ends
                    // the loop.
                    setColor(sib, isBlack(parentOf(x)));
                    setColor(parentOf(x), true);
                    setColor(rightOf(sib), true);
                    rotateLeft(parentOf(x));
                    x = root;
                }
            } else { // symmetric
                TreeNode sib = leftOf(parentOf(x));

                if (!isBlack(sib)) {
                    setColor(sib, true);
                    setColor(parentOf(x), false);
                    rotateRight(parentOf(x));
                    sib = leftOf(parentOf(x));
                }

                if (isBlack(rightOf(sib)) &&
                        isBlack(leftOf(sib))) {
                    setColor(sib, false);
                    x = parentOf(x);
                } else {
                    if (isBlack(leftOf(sib))) {
                        setColor(rightOf(sib), true);
                        setColor(sib, false);
                        rotateLeft(sib);
                        sib = leftOf(parentOf(x));
                    }
                    setColor(sib, isBlack(parentOf(x)));
                    setColor(parentOf(x), true);
                    setColor(leftOf(sib), true);
                    rotateRight(parentOf(x));
                    x = root;
                }
            }
        }

        setColor(x, true);

        return root;
    }

    /**
     * Returns the node matching the given Map.Entry by key and value, or null.
     */
    TreeNode getMatchingEntry(Object o) {
        // Anything that is not a Map.Entry never matches. The key must be present and the values
        // equal, with two nulls counting as equal.
        if (!(o instanceof Map.Entry)) {
            return null;
        }
        Map.Entry entry = (Map.Entry) o;
        TreeNode node = getEntry(entry.getKey());
        return node != null && valuesEqual(node.getValue(), entry.getValue()) ? node : null;
    }

    /**
     * Test for equality, depending on check if either are null
     *
     * @param o1 First obj
     * @param o2 Second obj
     * @return True if the same
     */
    private static boolean valuesEqual(Object o1, Object o2) {
        // Also compares comparators in putAll, where two nulls mean both maps use natural
        // ordering.
        return (o1 == null ? o2 == null : o1.equals(o2));
    }

    /**
     * Compare the given keys
     *
     * @param key1 Key 1
     * @param key2 Key 2
     * @param comparator Comparator. If null key1 and key2 must be Comparable
     * @return Result (same as comparator interface)
     */
    static int compareKeys(Object key1, Object key2, Comparator comparator) {
        // Without a comparator key1 is cast to Comparable, so a non-Comparable key1 throws
        // ClassCastException and a null key1 throws NullPointerException.
        return (comparator == null ?
            ((Comparable) key1).compareTo(key2) :
            comparator.compare(key1, key2));
    }

    /**
     * fromKey is included and toKey excluded, as SortedMap requires.
     */
    public SortedMap subMap(Object fromKey, Object toKey) {
        return rangeWithBounds(fromKey, true, toKey, false);
    }

    /**
     * toKey is excluded, as SortedMap requires.
     */
    public SortedMap headMap(Object toKey) {
        return headWithBound(toKey, false);
    }

    /**
     * fromKey is included, as SortedMap requires.
     */
    public SortedMap tailMap(Object fromKey) {
        return tailWithBound(fromKey, true);
    }

    // Navigable methods

    /**
     * @param fromKey From key
     * @param fromInclusive From key inclusive
     * @param toKey To key
     * @param toInclusive To key inclusive
     * @return A sub map view of this map
     */
    public NavigableSortedMap rangeWithBounds(Object fromKey, boolean fromInclusive,
                                              Object toKey, boolean toInclusive) {
        return new NavigableSubView(this, false, fromKey, fromInclusive, false, toKey, toInclusive);
    }

    /**
     * @param toKey To key
     * @param toInclusive To key inclusive
     * @return A head map view of this map
     */
    public NavigableSortedMap headWithBound(Object toKey, boolean toInclusive) {
        return new NavigableSubView(this, true, null, true, false, toKey, toInclusive);
    }

    /**
     * @param fromKey From key
     * @param fromInclusive From key inclusive
     * @return A tail map view of this map
     */
    public NavigableSortedMap tailWithBound(Object fromKey, boolean fromInclusive) {
        return new NavigableSubView(this, false, fromKey, fromInclusive, true, null, true);
    }


    // SortedMap API methods

    public Comparator comparator() {
        return comparator;
    }

    /**
     * An empty map throws NoSuchElementException, as SortedMap requires.
     */
    public Object firstKey() {
        TreeNode e = firstEntry();
        if (null == e) {
            throw new NoSuchElementException();
        } else {
            return e.key;
        }
    }

    public Object lastKey() {
        TreeNode e = lastEntry();
        if (null == e) {
            throw new NoSuchElementException();
        } else {
            return e.key;
        }
    }

    public boolean isEmpty() {
        return size == 0;
    }

    /**
     * Visits every node, not a key lookup. A null value matches only a null; otherwise
     * value.equals decides.
     */
    public boolean containsValue(Object value) {
        if (root == null) {
            return false;
        }
        return value == null ? containsNullValue(root) : valueInSubtree(root, value);
    }

    /**
     * Recursion depth follows tree height, at most about 2 * log2(size + 1).
     */
    private static boolean containsNullValue(final TreeNode p) {
        TreeNode p2 = p;
        if (p2.value == null) {
            return true;
        }

        if (p2.left != null && containsNullValue(p2.left)) {
            return true;
        }

        return p2.right != null && containsNullValue(p2.right);
    }

    private static boolean valueInSubtree(TreeNode p, Object value) {
        TreeNode p2 = p;
        if (value.equals(p2.value)) {
            return true;
        }

        if (p2.left != null && valueInSubtree(p2.left, value)) {
            return true;
        }

        return p2.right != null && valueInSubtree(p2.right, value);
    }

    public Object remove(Object key) {
        TreeNode p = getEntry(key);
        if (null == p) {
            return null;
        }

        // Read before deleteEntry, which overwrites p's key and value with its successor's when p
        // has two children.
        Object oldValue = p.getValue();
        deleteEntry(p);
        return oldValue;
    }

    public void putAll(Map map) {
        // If this map is empty and the comparators are the same, use faster buildFromIterator
        if (size == 0 && map instanceof SortedMap) {
            SortedMap sm = (SortedMap) map;
            // A SortedMap iterates in its comparator's order, so equal comparators guarantee the
            // entries arrive sorted for this tree; a different comparator could order them
            // differently.
            if (valuesEqual(comparator, sm.comparator())) {
                // map.size() is taken as the entry count, so the iterator must yield that many.
                buildFromIterator(sm.entrySet().iterator(), map.size());
                return;
            }
        }
        super.putAll(map);
    }

    public Set keySet() {
        return getKeySetView();
    }

    /**
     * Created once and cached; keySet() returns the same view every time.
     */
    public SortedKeySet getKeySetView() {
        if (keySetView == null) {
            keySetView = new TreeMapKeySet(this);
        }
        return keySetView;
    }
}
