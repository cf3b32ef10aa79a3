package com.talnolio.javarebel.java4;

import com.talnolio.javarebel.BytecodeTransformer;
import com.talnolio.javarebel.ClassVisitorChain;
import com.talnolio.javarebel.DelegatingMethodVisitor;
import com.talnolio.javarebel.DescriptorUtil;

class MainMethodAdapter extends DelegatingMethodVisitor {

    private final MainClassVisitor mainVisitor;

    public MainMethodAdapter(MainClassVisitor aParent, ClassVisitorChain aDelegate) {
        super(aDelegate);
        mainVisitor = aParent;
    }

    public void visitCode() {
        super.visitCode();

        // The instrumenting call expects the dotted class name.
        BytecodeTransformer.emitClassForName(mv, mainVisitor.className.replace('/','.'));

        // RuntimeInstall.main(<current class>, String[] args); 25 = ALOAD, 184 = INVOKESTATIC
        mv.visitVarInsn(25, 0);
        mv.visitMethodInsn(184,
                DescriptorUtil.internalName((MainClassVisitor.runtimeInstallClass != null ? MainClassVisitor.runtimeInstallClass : (MainClassVisitor.runtimeInstallClass = MainClassVisitor.loadClass("com.talnolio.javarebel.java4.RuntimeInstall")))),
                "main", "(Ljava/lang/Class;[Ljava/lang/String;)V");
    }

}
