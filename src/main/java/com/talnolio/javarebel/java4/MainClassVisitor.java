package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.ClassFilterVisitor;
import com.talnolio.javarebel.ClassSink;
import com.talnolio.javarebel.ClassVisitorChain;
import com.talnolio.javarebel.ClassVisitorHook;

import java.lang.reflect.Modifier;

public class MainClassVisitor extends ClassFilterVisitor implements ClassVisitorHook {

    String className;

    public MainClassVisitor(ClassSink cs) {
        super(cs);
    }

    public void visit(int version, int access, String name,
                      String signature, String superName, String[] interfaces) {
        super.visit(version, access, name, signature, superName, interfaces);
        // Holds the internal name, with slashes; MainMethodAdapter turns it into dotted form.
        className = name;
    }

    public ClassVisitorChain visitMethod(int access, String name, String desc, String signature, String[] exceptions) {

        ClassVisitorChain result = super.visitMethod(access, name, desc, signature, exceptions);

        // Only public static void main(String[]) is wrapped; every other method passes through
        // unchanged.
        if (name.equals("main") && desc.equals("([Ljava/lang/String;)V")) {
            if (Modifier.isStatic(access) && Modifier.isPublic(access)) {
                return new MainMethodAdapter(this, result);
            }
        }

        return result;
    }

    static Class runtimeInstallClass;
    
    /**
     * Loaded once on demand and cached in runtimeInstallClass by the caller; a missing class
     * becomes NoClassDefFoundError.
     */
    static Class loadClass(String aName) {
        try {
            return Class.forName(aName);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    
}
