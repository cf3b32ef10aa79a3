package com.talnolio.javarebel;

public class ResourceBundleLoaderVisitor extends ClassVisitorAdapter implements AccessorProbe {

  public ResourceBundleLoaderVisitor(ClassVisitorOutput cw) {
    super(cw);
  }

  public BytecodeMethodWriter visitMethod(int access, String name, String desc, final String owner, String[] exceptions) {
    BytecodeMethodWriter result = super.visitMethod(access, name, desc, owner, exceptions);
    // Both the name and the exact descriptor must match; other overloads of loadBundle or
    // handleGetBundle pass through unwrapped.
    if (name.equals("loadBundle") && "(Ljava/lang/ClassLoader;Ljava/lang/String;Ljava/util/Locale;)Ljava/lang/Object;".equals(desc))
      return new LoadBundleMethodAdapter(result);
    if (name.equals("handleGetBundle") && "(Ljava/lang/String;Ljava/lang/String;ZLjava/lang/ClassLoader;)Ljava/util/ResourceBundle;".equals(desc))
      return new HandleGetBundleMethodAdapter(result);
    return result;
  }

  static Class helperClass;
}
