/*
 * Keeps listener entries in two forms: by identity for lookup and removal, and in a set sorted by
 * priority and then registration order. It also caches a read-only list of the sorted entries.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

class ListenerRegistry {

  Map                 entriesByKey = new HashMap();
  Set                 sortedEntries = new TreeSet(new ListenerEntryComparator());
  /**
   * Null means stale. Every change resets it, and getEntries rebuilds it on demand.
   */
  List                cachedView = null;

  public void add(int order, Object listener) {
    ListenerEntry entry = new ListenerEntry(listener, order);
    entriesByKey.put(new IdentityKey(listener), entry);
    sortedEntries.add(entry);
    cachedView = null;
  }

  public void removeEntry(ListenerEntry entry) {
    if (entry == null) {
      return;
    }
    entriesByKey.values().remove(entry);
    sortedEntries.remove(entry);
    cachedView = null;
  }

  public boolean removeByKey(Object listener) {
    ListenerEntry entry = (ListenerEntry) entriesByKey.remove(new IdentityKey(listener));
    if (entry == null) {
      return false;
    }
    cachedView = null;
    return sortedEntries.remove(entry);
  }

  public boolean containsKey(Object listener) {
    return entriesByKey.containsKey(new IdentityKey(listener));
  }

  /**
   * The list is a copy taken at build time, so later changes do not show in a list already handed
   * out.
   */
  public List getEntries() {
    if (cachedView == null) {
      cachedView = Collections.unmodifiableList(new ArrayList(sortedEntries));
    }
    return cachedView;
  }

}
