package com.talnolio.javarebel;

import java.util.AbstractSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.SortedSet;

/* package */class NavigableKeySet
extends AbstractSet implements SortedKeySet {

    /**
     * Every operation reads or changes this map, so the set is a live view, not a copy.
     */
    private final NavigableTreeMap map;

    /* package */NavigableKeySet(NavigableTreeMap map) {
        this.map = map;
    }

    public int size() {
        return map.size();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    /**
     * Clearing the set empties the backing map as well.
     */
    public void clear() {
        map.clear();
    }

    public boolean contains(Object element) {

        if (!map.inRange(element)) {
            return false;
        }

        // A null node means the element is absent.
        final TreeNode node = map.root.getEntry(element);

        return node != null;
    }

    public boolean remove(Object element) {

        // Elements outside the view's range are reported as not removed, even if the backing tree
        // holds them.
        if (!map.inRange(element)) {
            return false;
        }

        final TreeNode node = map.root.getEntry(element);

        if (node == null) {
            return false;
        } else {
            map.root.deleteEntry(node);

            return true;
        }
    }

    /**
     * Follows the SortedSet convention: the lower bound is inclusive and the upper bound
     * exclusive.
     */
    public SortedSet subSet(Object fromElement, Object toElement) {
        return subSetView(fromElement, true, toElement, false);
    }

    public SortedSet headSet(Object toElement) {
        return headSetView(toElement, false);
    }

    public SortedSet tailSet(Object fromElement) {
        return tailSetView(fromElement, true);
    }

    /**
     * Keys come back in the order of the map's entry iterator.
     */
    public Iterator iterator() {
        return new EntryKeyIterator(map,map.entrySet().iterator());
    }

    public Object first() {
        return map.firstKey();
    }

    public Object last() {
        return map.lastKey();
    }

    public Comparator comparator() {
        return map.comparator();
    }

    /**
     * The result is backed by a sub-map view, so changes show through in both directions; the cast
     * assumes the view's keySet is a SortedKeySet.
     */
    public SortedKeySet subSetView(Object fromElement,
                                      boolean  inclusiveLower,
                                      Object toElement,
                                      boolean  inclusiveUpper) {

        final NavigableTreeMap subSetMap = map.subMapView(fromElement,
                                                           inclusiveLower,
                                                           toElement,
                                                           inclusiveUpper);

        return (SortedKeySet) subSetMap.keySet();
    }

    public SortedKeySet headSetView(Object toElement,
                                       boolean  inclusiveUpper) {

        final NavigableTreeMap subSetMap = map.headMapView(toElement,
                inclusiveUpper);

        return (SortedKeySet) subSetMap.keySet();
    }

    public SortedKeySet tailSetView(Object fromElement,
                                       boolean  inclusiveLower) {

        final NavigableTreeMap subSetMap = map.tailMapView(fromElement,
                inclusiveLower);

        return (SortedKeySet) subSetMap.keySet();
    }
}
