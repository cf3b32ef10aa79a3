/*
 * Empty package-private class with no members.
 */
package com.talnolio.javarebel;

class Placeholder2 { }
