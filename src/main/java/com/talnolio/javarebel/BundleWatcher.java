/*
 * Detects changes to one bundle file, reading its timestamp at most once per HeartbeatThread
 * counter change.
 */
package com.talnolio.javarebel;

import java.util.Properties;

import org.zeroturnaround.javarebel.Resource;

class BundleWatcher {

  private volatile int lastCounter;
  
  private volatile long lastModifiedTime;
  
  private Resource resource;
  
  public BundleWatcher(Resource resource) {
    this.resource = resource;
    this.lastModifiedTime = resource.lastModified();
    this.lastCounter = HeartbeatThread.counter;
  }
  
  final boolean isModified() {
    // An unchanged counter means no tick has passed, so the file is not checked again.
    if (lastCounter == HeartbeatThread.counter) {
      return false;
    }
    
    lastCounter = HeartbeatThread.counter;
    
    long time = resource.lastModified();
    // lastModifiedTime is left as it was, so every later tick reports removal again.
    if (time == 0 && lastModifiedTime != 0)
      return true; // file has been removed
    
    if (time != lastModifiedTime) {
      lastModifiedTime = time;
      return true;
    }
    
    return false;
  }
  
  final Properties loadProperties() {
    return BundleReloader.reloadProperties(resource);
  }
  
}
