/*
 * Adjusts an OSGi framework class loader so that some classes stay unmanaged and the integration's
 * own packages are not loaded child-first.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassIdentityFilter;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class EquinoxFWClassLoaderCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    // The filter is registered on every call to process, before the patch below, so it is in place
    // even when childFirst is missing.
    ConfigurationFactory.getInstance().addExcludeManagedFilter(new ClassIdentityFilter() {
      public boolean matches(ClassLoader classLoader, String className) {
        return className.startsWith("com.springsource.");
      }
    });

    try {
      // For names under either of the two prefixes, the method returns false before its own logic
      // runs.
      clazz.getDeclaredMethod("childFirst").insertBefore("{" +
              "  if ($1.startsWith(\"com.talnolio.javarebel.\") || $1.startsWith(\"org.zeroturnaround.\")) {" +
              "    return false;" +
              "  }" +
              "}");
    } catch (NotFoundException e) {
    }

  }

}
