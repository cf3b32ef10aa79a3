/*
 * Checked exception, without message, signalling that a needed class could not be found or linked.
 */
package com.talnolio.javarebel;

public class MissingDependencyException extends Exception {}
