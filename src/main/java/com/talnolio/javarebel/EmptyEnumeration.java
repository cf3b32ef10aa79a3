/*
 * An Enumeration with no elements: hasMoreElements is always false and nextElement always throws
 * NoSuchElementException.
 */
package com.talnolio.javarebel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

class EmptyEnumeration implements Enumeration {
	  public boolean hasMoreElements() { return false; }
	  public Object nextElement() { throw new NoSuchElementException(); }
}
