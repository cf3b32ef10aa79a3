/*
 * Adapts a ClassFileTransformer to the ClassBytecodeProcessor interface, so a transformer can be
 * used wherever a processor is expected.
 */
package com.talnolio.javarebel.java5;

import com.talnolio.javarebel.java4.RuntimeInstall;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public class ClassBytecodeProcessorTransformerAdapter implements ClassBytecodeProcessor {

    private ClassFileTransformer transformer;

    public ClassBytecodeProcessorTransformerAdapter(ClassFileTransformer transformer) {
        this.transformer = transformer;
    }

    public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
        try {
            // Bytes pass through untouched when the loader is null or until
            // RuntimeInstall.main_called is set. A null transformer result also means the original
            // array is returned. The redefined class and the protection domain are always passed
            // as null.
            if (loader != null && RuntimeInstall.main_called) {
                byte[] b = transformer.transform(loader, className, null, null, classBytes);
                return b == null ? classBytes : b;
            } else {
                return classBytes;
            }
        } catch (IllegalClassFormatException e) {
            // The checked IllegalClassFormatException is not declared by process, so it is wrapped
            // in an unchecked exception.
            throw new RuntimeException(e);
        }
    }

}
