/*
 * Holds every incoming request thread on this object's monitor until unblock is called once; after
 * that, waiting threads are woken and later requests pass straight through.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.RequestListener;

/**
 * This request listener blocks requests until it is notified.
 * 
 */
class BlockingRequestListener implements RequestListener {

  /**
   * Volatile so that rawRequest and unblock see the cleared flag; it only ever changes from true
   * to false.
   */
  private volatile boolean blocked = true;

  public boolean rawRequest(Object request, Object response) {
    String tname = Thread.currentThread().getName();
    RequestBlocker.logger.log("Blocking request in thread [" + tname + "]...");
    synchronized (this) {
      while (blocked) {
        try {
          // Interrupts are swallowed, so a thread keeps waiting until unblock; the loop also
          // guards against spurious wakeups.
          this.wait();
        } catch (InterruptedException ex) {
        }
      }
    }
    RequestBlocker.logger.log("Resumed request in thread [" + tname + "].");
    return false;
  }

  public void beforeRequest() {
  }

  public void requestFinally() {
  }

  public void unblock() {
    if (blocked) {
      blocked = false;
      synchronized (this) {
        notifyAll();
      }
    }
  }

}
