/*
 * Instruments the OSGi DefaultClassLoader so that each instance acts as its own
 * ClassResourceSource. Constructors register the loader with the integration, and findClassImpl
 * first asks the integration for a reloadable version of the class. Three generated methods
 * resolve names against the loader's classpathEntries and then its fragClasspaths. Any bundle
 * entry found becomes a local URL, wrapped as FileResource when the protocol is file and as
 * URLResource for any other protocol.
 */
package org.zeroturnaround.javarebel.integration.eclipse301;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class Eclipse301DefaultClassLoaderClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  /**
   * The generated getLocalResource scans classpathEntries in order, skipping null slots, and stops
   * at the first BundleEntry found. Only when none matches does it try each fragment classpath in
   * Vector order, using the same first-hit rule. It returns null when nothing matches or when the
   * entry's getLocalURL is null. getClassResource works the same way after mapping a binary name
   * to a path, e.g. a.b.C to a/b/C.class.
   */
  @Override
  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // With the interface added, the cast of $0 to ClassResourceSource in the constructor hook
    // holds at run time. The three interface methods are added further down as source compiled
    // against ctClass, which lets them read the loader's classpathEntries and fragClasspaths
    // fields directly.
    ctClass.addInterface(classPool.get(ClassResourceSource.class.getName()));

    // The generated getLocalResources collects every match rather than the first, taking the
    // bundle's own entries and then all fragments in order. It returns null when nothing matched.
    // Entries without a local URL are skipped, so if all matches lack one it returns an empty
    // array.
    CtConstructor constructors[] = ctClass.getConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // This code is appended to each constructor and registers the finished loader as the
      // resource source for itself.
      constructors[i].insertAfter(
        "org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
        ".registerClassLoader($0, (org.zeroturnaround.javarebel.ClassResourceSource)$0);"
      );
    }
    // The descriptor selects the two-argument overload that takes a
    // DefaultClassLoader$ClasspathEntry. If the class has no such method, Javassist's getMethod
    // throws, and the exception propagates out of process.
    CtMethod findClassImpl = ctClass.getMethod("findClassImpl", "(Ljava/lang/String;Lorg/eclipse/osgi/framework/internal/defaultadaptor/DefaultClassLoader$ClasspathEntry;)Ljava/lang/Class;");
    // The inserted block runs before the original body while holding the loader's lock, with $1 as
    // the class name. A non-null reloadable class is returned at once. Otherwise the original
    // findClassImpl body runs unchanged.
    findClassImpl.insertBefore(
      "{" +
      "   synchronized ($0) {" +
      "      Class result = " +
      "        org.zeroturnaround.javarebel.IntegrationFactory.getInstance()" +
      "          .findReloadableClass($0, $1);\n" +
      "      if (result != null)" +
      "        return result;\n" +
      "    }" +
      "}\n"
    );

    // public Resource getLocalResource(String name)
    ctClass.addMethod(
        CtNewMethod.make(
        "public org.zeroturnaround.javarebel.Resource getLocalResource(String name) {" +
        "     org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;" +
        "     for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
        "         if (classpathEntries[i] != null) {\r\n" +
        "             entry = classpathEntries[i].getBundleFile().getEntry(name);" +
        "             if (entry != null) {\r\n" +
        "                 break;\r\n" +
        "             }\r\n" +
        "         }\r\n" +
        "     }" +
        "     if (entry == null) {" +
        "     if (fragClasspaths != null) {\r\n" +
        "         int size = fragClasspaths.size();\r\n" +
        "         for (int i = 0; i < size && entry == null; i++) {\r\n" +
        "             org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
        "             for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
        "                 entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" +
        "                 if (entry != null) {\r\n" +
        "                     break;\r\n" +
        "                 }\r\n" +
        "             }\r\n" +
        "         }\r\n" +
        "     }" +
        "}" +
        "     if (entry == null) return null;\n" +
        "    java.net.URL url = entry.getLocalURL();"+
        "    if (url == null)"+
        "      return null;"+
        "    if (url.getProtocol().equals(\"file\")) {"+
        "      return new org.zeroturnaround.javarebel.support.FileResource(url);"+
        "    }"+
        "    else {"+
        "      return new org.zeroturnaround.javarebel.support.URLResource(url);"+
        "    }"+
        "  }"
          , ctClass
      )
    );

    // public Resource[] getLocalResources(String name)
    ctClass.addMethod(
        CtNewMethod.make(
        "public org.zeroturnaround.javarebel.Resource[] getLocalResources(String name) {" +
        "     java.util.List entries = new java.util.ArrayList();" +
        "     for (int i = 0; i < classpathEntries.length; i++) {\r\n" +
        "         if (classpathEntries[i] != null) {\r\n" +
        "             org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = classpathEntries[i].getBundleFile().getEntry(name);" +
        "             if (entry != null) {\r\n" +
        "                 entries.add(entry);\r\n" +
        "             }\r\n" +
        "         }\r\n" +
        "     }" +
        "     if (fragClasspaths != null) {\r\n" +
        "         int size = fragClasspaths.size();\r\n" +
        "         for (int i = 0; i < size; i++) {\r\n" +
        "             org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
        "             for (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
        "                 org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = fragCP.classpathEntries[j].getBundleFile().getEntry(name);\r\n" +
        "                 if (entry != null) {\r\n" +
        "                     entries.add(entry);\r\n" +
        "                 }\r\n" +
        "             }\r\n" +
        "         }\r\n" +
        "     }" +
        "     if (entries.isEmpty()) return null;\n" +
        "    java.util.List resources = new java.util.ArrayList();"+
        "    java.util.Iterator it = entries.iterator();" +
        "    while (it.hasNext()) {"+
        "      java.net.URL url = ((org.eclipse.osgi.framework.adaptor.core.BundleEntry) it.next()).getLocalURL();"+
        "      if (url == null)"+
        "        continue;"+
        "      org.zeroturnaround.javarebel.Resource resource;"+
        "      if (url.getProtocol().equals(\"file\")) {"+
        "        resource = new org.zeroturnaround.javarebel.support.FileResource(url);"+
        "      }"+
        "      else {"+
        "        resource = new org.zeroturnaround.javarebel.support.URLResource(url);"+
        "      }"+
        "      resources.add(resource);" +
        "          }"+
        "    return (org.zeroturnaround.javarebel.Resource[]) resources.toArray(new org.zeroturnaround.javarebel.Resource[resources.size()]);"+
        "  }"
          , ctClass
      )
    );

    // public Resource getClassResource(String className)
        ctClass.addMethod(
            CtNewMethod.make(
            "public org.zeroturnaround.javarebel.Resource getClassResource(String className) {" +
            "\t\tString filename = $1.replace('.', '/').concat(\".class\");\n" +
            "org.eclipse.osgi.framework.adaptor.core.BundleEntry entry = null;" +
            "\t\tfor (int i = 0; i < classpathEntries.length; i++) {\r\n" +
            "\t\t\tif (classpathEntries[i] != null) {\r\n" +
            "\t\t\t\tentry = classpathEntries[i].getBundleFile().getEntry(filename);" +
            "\t\t\t\tif (entry != null) {\r\n" +
            "\t\t\t\t\tbreak;\r\n" +
            "\t\t\t\t}\r\n" +
            "\t\t\t}\r\n" +
            "\t\t}" +
            "\t\tif (entry == null) {" +
            "\t\tif (fragClasspaths != null) {\r\n" +
            "\t\t\tint size = fragClasspaths.size();\r\n" +
            "\t\t\tfor (int i = 0; i < size && entry == null; i++) {\r\n" +
            "\t\t\t\torg.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath fragCP = (org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader.FragmentClasspath) fragClasspaths.elementAt(i);\r\n" +
            "\t\t\t\tfor (int j = 0; j < fragCP.classpathEntries.length; j++) {\r\n" +
            "\t\t\t\t\tentry = fragCP.classpathEntries[j].getBundleFile().getEntry(filename);\r\n" +
            "\t\t\t\t\tif (entry != null) {\r\n" +
            "\t\t\t\t\t\tbreak;\r\n" +
            "\t\t\t\t\t}\r\n" +
            "\t\t\t\t}\r\n" +
            "\t\t\t}\r\n" +
            "\t\t}" +
            "}" +
            "\t\tif (entry == null) return null;\n" +
            "    java.net.URL url = entry.getLocalURL();"+
            "    if (url == null)"+
            "      return null;"+
            "    if (url.getProtocol().equals(\"file\")) {"+
            "      return new org.zeroturnaround.javarebel.support.FileResource(url);"+
            "    }"+
            "    else {"+
            "      return new org.zeroturnaround.javarebel.support.URLResource(url);"+
            "    }"+
            "  }"
              , ctClass
          )
      );
  }
}
