package org.zeroturnaround.javarebel.integration.util;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.Iterator;

/**
 * A set that keeps nothing: put in place of a host's cache so it never answers from stale data.
 */
public class NopSet extends AbstractSet {

  public boolean add(Object o) {
    return false;
  }

  public Iterator iterator() {
    return Collections.EMPTY_SET.iterator();
  }

  public int size() {
    return 0;
  }
}
