/*
 * Declares an empty package-private class with no members.
 */
package com.talnolio.javarebel;

class EmptyHolder2 {}
