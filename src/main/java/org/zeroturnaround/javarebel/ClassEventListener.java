package org.zeroturnaround.javarebel;

/**
 * Notified when a class is loaded or reloaded.
 */
public interface ClassEventListener {
  public static final int EVENT_LOADED = 0;
  public static final int EVENT_RELOADED = 1;

  public static final int PRIORITY_DEFAULT = 0;

  public void onClassEvent(int eventType, Class klass);

  public int priority();
}
