package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Interns strings to dense ids equal to their list index; entries are never removed, so any id
 * stays valid for lookup.
 */
public class NameHash {
  private static final Map idByString = new HashMap(1000);
  private static final List stringList = new ArrayList(1000);

  public static synchronized Integer intern(String string) {
    // Null maps to a null id, and lookup maps a null id back to null.
    if (string == null) {
      return null;
    }
    Integer id = (Integer)idByString.get(string);
    if (id == null) {
      stringList.add(string);
      id = new Integer(stringList.size() - 1);
      idByString.put(string, id);
    }
    return id;
  }

  /**
   * Holds the lock across the whole array, so its ids are assigned in one run.
   */
  public static synchronized Integer[] internAll(String[] strings) {
    if (strings == null) {
      return null;
    }

    Integer[] ids = new Integer[strings.length];
    for (int i = 0; i < strings.length; i++) {
      ids[i] = intern(strings[i]);
    }

    return ids;
  }

  public static synchronized String lookup(Integer symbolId) {
    if (symbolId == null) {
      return null;
    }
    return (String)stringList.get(symbolId.intValue());
  }

  public static synchronized String[] lookupAll(Integer[] symbolIds) {
    if (symbolIds == null) {
      return null;
    }

    String[] names = new String[symbolIds.length];
    for (int i = 0; i < symbolIds.length; i++) {
      names[i] = lookup(symbolIds[i]);
    }

    return names;
  }

  public static synchronized long count() {
    return stringList.size();
  }

  public static synchronized long estimatedBytes() {
    // assume 16 bits per string character
    long computedSize = 0L;
    for (Iterator i = stringList.iterator(); i.hasNext();) {
      String string = (String)i.next();
      computedSize += string.length() * 2;
    }
    return (computedSize);
  }
}
