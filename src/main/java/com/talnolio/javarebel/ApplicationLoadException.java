/*
 * Checked exception with no message or cause; RebelApplication.start catches it to mark the
 * application failed instead of logging an error.
 */
package com.talnolio.javarebel;

public class ApplicationLoadException extends Exception {
 
  public ApplicationLoadException() { 
    // Do nothing
  }

}
