package com.talnolio.javarebel;

import java.io.Serializable;
import java.util.Map;

/**
 * A node of RedBlackTree; new nodes are black.
 */
class TreeNode implements Map.Entry, Serializable {

  Object key;
  Object value;
  TreeNode left;
  TreeNode right;
  TreeNode parent;
  boolean black = true;

  TreeNode(Object key, Object value) {
    this.key = key;
    this.value = value;
  }

  public Object getKey() {
    return key;
  }

  public Object getValue() {
    return value;
  }

  public Object setValue(Object value) {
    Object old = this.value;
    this.value = value;
    return old;
  }

  public boolean equals(Object o) {
    if (!(o instanceof Map.Entry)) return false;
    Map.Entry e = (Map.Entry) o;
    return (key == null ? e.getKey() == null : key.equals(e.getKey()))
        && (value == null ? e.getValue() == null : value.equals(e.getValue()));
  }

  public int hashCode() {
    return (key == null ? 0 : key.hashCode()) ^ (value == null ? 0 : value.hashCode());
  }

  public String toString() {
    return key + "=" + value;
  }
}
