/*
 * During a redefinition of a reloadable class, this transformer replaces the incoming bytes with
 * the hot swap bytes produced by that class's manager in ClassRegistry2.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.ProductInfo;
import com.talnolio.javarebel.RebelState;
import com.talnolio.javarebel.ClassRegistry2;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

final class HotSwapTransformer implements ClassFileTransformer {

    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer)
        throws IllegalClassFormatException {
        // Only redefinitions are handled, not first loads, and only when hot swapping is allowed.
        // A class that RebelState marks as being instrumented is skipped, which keeps
        // InstrumentationClassRedefiner's own redefinitions from being intercepted. Returning null
        // keeps the bytes the JVM supplied.
        if (classBeingRedefined != null && ProductInfo.canHotswap() && !RebelState.isInstrumentActive(className)) {
            // The redefine state is entered before any lookup and exited in finally, so it is
            // cleared even if a lookup throws.
            RebelState.enterRedefine();
            try {
                if (!ClassRegistry2.isReloadable(classBeingRedefined)) {
                    return null;
                }
                ClassRegistry2.isModifiedReloadable(classBeingRedefined);
                // className arrives in internal form, so slashes become dots before the manager
                // lookup.
                return ClassRegistry2.getRuntimeOf(classBeingRedefined)
                        .getClassManager(className.replace('/', '.'))
                        .getHotSwapBytes(classBeingRedefined);
            }
            finally {
                RebelState.exitRedefine();
            }
        }
        else {
            return null;
        }
    }

}
