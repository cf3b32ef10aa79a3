/*
 * Gives each thread its own StateCounter on first get, backing RebelState.resourceCache.
 */
package com.talnolio.javarebel;

final class ResourceCacheStateLocal extends ThreadLocal {
    
  protected Object initialValue() {
    return new StateCounter();
  }

}
