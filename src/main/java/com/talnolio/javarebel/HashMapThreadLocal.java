package com.talnolio.javarebel;

import java.util.HashMap;

/**
 * A thread-local map, empty on first use in each thread.
 */
class HashMapThreadLocal extends ThreadLocal {
  protected Object initialValue() {
    return new HashMap();
  }
}
