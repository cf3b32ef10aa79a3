package org.zeroturnaround.javarebel.integration;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.generic.DependencyClassEventListener;

/** DependencyClassEventListener passes a dependency's reload on as an event of the class it watches. */
public class ClassEventListenersTest {

  static class Watched {}
  static class Dependency {}

  @Test
  public void dependencyReloadReachesWatchedClass() {
    final List<String> seen = new ArrayList<String>();
    ClassEventListener target = new ClassEventListener() {
      public void onClassEvent(int type, Class klass) { seen.add(klass.getSimpleName()); }
      public int priority() { return 0; }
    };
    new DependencyClassEventListener(Watched.class, Collections.singleton(Dependency.class), target)
        .onClassEvent(ClassEventListener.EVENT_RELOADED, Dependency.class);
    assertEquals("[Watched]", seen.toString());
  }
}
