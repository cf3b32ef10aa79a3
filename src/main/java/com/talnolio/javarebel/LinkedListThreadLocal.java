/*
 * Gives each thread its own LinkedList, created on its first get.
 */
package com.talnolio.javarebel;

import java.util.LinkedList;

final class LinkedListThreadLocal extends ThreadLocal {
  protected Object initialValue() {
    return new LinkedList();
  }
}
