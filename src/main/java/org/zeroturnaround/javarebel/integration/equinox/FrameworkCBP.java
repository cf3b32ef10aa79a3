/*
 * Makes the OSGi framework treat the integration's own packages as boot delegation packages.
 */
package org.zeroturnaround.javarebel.integration.equinox;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class FrameworkCBP extends JavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass clazz) throws Exception {
    // A non-null name under either prefix returns true at once, while null and all other names
    // reach the original logic. A missing isBootDelegationPackage leaves the class unchanged.
    try {
      // add zt packages to eclipse boot delegation
      clazz.getMethod("isBootDelegationPackage", "(Ljava/lang/String;)Z").insertBefore("if ($1 != null && ($1.startsWith(\"com.talnolio\") || $1.startsWith(\"org.zeroturnaround\"))) {" +
                                                                                       "  return true;" +
                                                                                       "}");
    } catch (NotFoundException e) {}
  }
}
