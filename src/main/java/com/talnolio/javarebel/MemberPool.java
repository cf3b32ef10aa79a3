package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Gives each distinct name and descriptor pair a dense int id, its index in keyList, kept for the
 * life of the JVM.
 */
public abstract class MemberPool {
  private static final Map keyIndexMap = new HashMap(1000);
  private static final List keyList = new ArrayList(1000);

  public static int internKeyId(String name, String annotationSet) {
    return internKey(name, annotationSet).intValue();
  }

  public static synchronized Integer internKey(String name, String annotationSet) {
    // The second argument is used as the member descriptor.
    MemberKey k = new MemberKey(name, annotationSet);
    Integer index = (Integer)keyIndexMap.get(k);
    // Equal keys return the same id; a new key gets the next index, e.g. 0, 1, 2.
    if (index == null) {
      keyList.add(k);
      index = new Integer(keyList.size() - 1);
      keyIndexMap.put(k, index);
    }

    return index;
  }

  public static synchronized String getKey(Integer keyId) {
    return ((MemberKey)keyList.get(keyId.intValue())).getKey();
  }

  public static synchronized String getKeyName(Integer keyId) {
    return ((MemberKey)keyList.get(keyId.intValue())).getName();
  }

  public static synchronized String getKeyDescriptor(Integer keyId) {
    return ((MemberKey)keyList.get(keyId.intValue())).getDescriptor();
  }
}
