package org.zeroturnaround.javarebel.integration.util;

import java.util.Collection;
import java.util.Iterator;

import org.zeroturnaround.javarebel.Reloader;
import org.zeroturnaround.javarebel.ReloaderFactory;

public class ReloaderUtil {

  /**
   * True while a class of the collection other than the given one is still being reloaded, so a
   * listener on several classes reacts once, after the last of them.
   */
  public static boolean isReloadingAnyClass(Collection classes, Class klass) {
    Reloader reloader = ReloaderFactory.getInstance();
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Class c = (Class) it.next();
      if (c != null && c != klass && reloader.isReloadingClass(c)) return true;
    }
    return false;
  }
}
