/*
 * Empty package-private class that declares no fields or methods.
 */
package com.talnolio.javarebel;

class ReservedHolder {
}
