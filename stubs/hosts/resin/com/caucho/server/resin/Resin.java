/*
 * Stand-in for Resin's server class com.caucho.server.resin.Resin, which no registry serves. Only
 * the constructor, which ResinCBP patches.
 */
package com.caucho.server.resin;

public class Resin {

  public Resin() {
  }
}
