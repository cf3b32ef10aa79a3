/*
 * Gives each thread its own HashSet on first get, backing RebelState.instrument.
 */
package com.talnolio.javarebel;

import java.util.HashSet;

final class InstrumentSetLocal extends ThreadLocal {

  protected Object initialValue() {
    return new HashSet();
  }

}
