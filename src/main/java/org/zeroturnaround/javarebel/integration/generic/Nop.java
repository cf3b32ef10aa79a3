package org.zeroturnaround.javarebel.integration.generic;

/**
 * Parameter type of the constructor NopConstructorCBP adds.
 */
public class Nop {
}
