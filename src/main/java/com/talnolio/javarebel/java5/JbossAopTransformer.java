/*
 * Rewrites just one class, the one whose internal name equals the string checked below, by passing
 * its bytes to JbossAopProcessor. Every other class gets null, so the JVM keeps its bytes.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.JbossAopProcessor;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;

final class JbossAopTransformer implements ClassFileTransformer {

    public byte[] transform(ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain,
                            byte[] classfileBuffer)
        throws IllegalClassFormatException {
        if ("org/jboss/aop/standalone/Agent".equals(className)) {
            return new JbossAopProcessor().process(loader, className, classfileBuffer);
        }
        return null;
    }

}
