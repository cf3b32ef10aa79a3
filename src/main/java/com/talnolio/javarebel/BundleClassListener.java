/*
 * Clears cached content of list resource bundles when their class is reloaded. For a reloaded
 * ListResourceBundle subtype, each bundle in BundleReloader.reinitBundles that is an instance of
 * it has its lookup field set to null, so the bundle rebuilds its contents. BundleReloader
 * registers this listener only when it found that field.
 */
package com.talnolio.javarebel;

import java.util.List;
import java.util.ListResourceBundle;

import org.zeroturnaround.javarebel.ClassEventListener;

final class BundleClassListener implements ClassEventListener {

  
  public void onClassEvent(int eventType, Class klass) {
    Class listResourceBundleClass = BundleReloader.listResourceBundleClass == null ? (BundleReloader.listResourceBundleClass = BundleReloader.forName("java.util.ListResourceBundle")) : BundleReloader.listResourceBundleClass;
    if (listResourceBundleClass.isAssignableFrom(klass)) {
      // Array copy of the registry, so the loop walks a fixed snapshot while entries may change.
      List<ListResourceBundle> bundles = (List<ListResourceBundle>) (List) java.util.Arrays.asList(BundleReloader.reinitBundles.keySet().toArray());
      
      for (ListResourceBundle bundle : bundles) {
        if (klass.isInstance(bundle)) {
          // clear the cached lookup table so the bundle re-reads its contents
          try {
            BundleReloader.lookupField.set(bundle, null);
          } catch (IllegalAccessException exc) {
            // ignore
          } catch (SecurityException exc) {
            // ignore
          }
        }
      }
    }
  }

  
  public int priority() {
    return 0;
  }
}
