package org.zeroturnaround.javarebel.integration.util;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.Set;

/**
 * A map that keeps nothing: put in place of a host's cache so it never answers from stale data.
 */
public class NopMap extends AbstractMap {

  public Object put(Object key, Object value) {
    return null;
  }

  public Set entrySet() {
    return Collections.EMPTY_SET;
  }
}
