package com.talnolio.javarebel;

import java.util.SortedSet;

/**
 * A SortedSet that also offers range views with explicitly inclusive or exclusive endpoints.
 */
public interface SortedKeySet extends SortedSet {
  /**
   * Returns a view of the portion of this set whose elements range from fromElement to toElement.
   * 
   * @param fromElement low endpoint of the view
   * @param fromInclusive whether the low endpoint is part of the view
   * @param toElement high endpoint of the view
   * @param toInclusive whether the high endpoint is part of the view
   * @return a view of the portion of this set whose elements range from fromElement to toElement.
   */
  public SortedKeySet subSetView(Object fromElement, boolean fromInclusive, Object toElement, boolean toInclusive);

  /**
   * Returns a view of the portion of this set whose elements are less than toElement.
   *
   * @param toElement high endpoint of the view
   * @param toInclusive whether the high endpoint is part of the view
   * @return a view of the portion of this set whose elements are less than toElement.
   */
  public SortedKeySet headSetView(Object toElement, boolean toInclusive);

  /**
   * Returns a view of the portion of this set whose elements are greater than fromElement.
   *
   * @param fromElement low endpoint of the view
   * @param fromInclusive whether the low endpoint is part of the view
   * @return a view of the portion of this set whose elements are greater than fromElement.
   */
  public SortedKeySet tailSetView(Object fromElement, boolean fromInclusive);
}
