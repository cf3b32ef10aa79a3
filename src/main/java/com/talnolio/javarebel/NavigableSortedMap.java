package com.talnolio.javarebel;

import java.util.SortedMap;

/**
 * A SortedMap with range views whose bounds may be inclusive or exclusive.
 */
public interface NavigableSortedMap extends SortedMap {

  NavigableSortedMap rangeWithBounds(Object fromKey, boolean fromInclusive, Object toKey, boolean toInclusive);

  NavigableSortedMap headWithBound(Object toKey, boolean toInclusive);

  NavigableSortedMap tailWithBound(Object fromKey, boolean fromInclusive);
}
