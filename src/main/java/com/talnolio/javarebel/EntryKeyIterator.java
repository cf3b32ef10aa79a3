package com.talnolio.javarebel;

import java.util.Iterator;
import java.util.Map;

/* package */class EntryKeyIterator implements Iterator {

    final Iterator           iterator;
    private final NavigableTreeMap map;

    /* package */EntryKeyIterator(NavigableTreeMap map,
                              Iterator     iterator) {
        this.map      = map;
        this.iterator = iterator;
    }

    /**
     * Adapts an iterator over map entries into one over their keys.
     */
    public boolean hasNext() {
        return iterator.hasNext();
    }

    /**
     * Each element from the wrapped iterator must be a Map.Entry, or the cast fails.
     */
    public Object next() {

        final Map.Entry entry = (Map.Entry) iterator.next();

        return entry.getKey();
    }

    /**
     * Removing through this iterator removes the whole entry from the backing map.
     */
    public void remove() {
        iterator.remove();
    }
}
