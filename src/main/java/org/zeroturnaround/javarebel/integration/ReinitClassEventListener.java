/*
 * Class event listener that, for any event type, asks the shared Reloader to reinitialize the
 * affected class, and reports a priority fixed at construction.
 */
package org.zeroturnaround.javarebel.integration;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReinitClassEventListener implements ClassEventListener {

  private final int priority;

  public ReinitClassEventListener(int priority) {
    this.priority = priority;
  }

  public void onClassEvent(int eventType, Class cls) {
    ReloaderFactory.getInstance().reinitClass(cls);
  }

  public int priority() {
    return priority;
  }

}
