/*
 * Collection with two extra queries, hasItem and first, whose exact behaviour is left to
 * implementations.
 */
package com.talnolio.javarebel;

import java.util.Collection;

public interface ObjectCollection extends Collection {

  boolean hasItem(Object o);

  Object first();
}
