package demo;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Prints what Greeter.greet() returns, once a second. Recompile Greeter into classes/ and the
 * next line shows the change.
 */
public class Main {
  public static void main(String[] args) throws Exception {
    ReloaderFactory.getInstance().addClassReloadListener(new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) {
        System.out.println("Reloaded " + klass.getName());
      }

      public int priority() {
        return PRIORITY_DEFAULT;
      }
    });
    Greeter greeter = new Greeter();
    while (true) {
      System.out.println(greeter.greet());
      Thread.sleep(1000);
    }
  }
}
