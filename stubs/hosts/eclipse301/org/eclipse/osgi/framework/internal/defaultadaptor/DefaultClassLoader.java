/*
 * Stand-in for org.eclipse.osgi.framework.internal.defaultadaptor.DefaultClassLoader of Equinox
 * 3.0.x, which no registry serves. Only what Eclipse301DefaultClassLoaderClassBytecodeProcessor
 * patches and reads: a bundle loader that defines classes from its classpath entries through
 * findClassImpl, with its own entries in classpathEntries and those of attached fragments in
 * fragClasspaths.
 */
package org.eclipse.osgi.framework.internal.defaultadaptor;

import java.io.File;
import java.util.Vector;

import org.eclipse.osgi.framework.adaptor.core.BundleEntry;
import org.eclipse.osgi.framework.adaptor.core.BundleFile;

public class DefaultClassLoader extends ClassLoader {

  protected ClasspathEntry[] classpathEntries;
  protected Vector fragClasspaths;

  public DefaultClassLoader(ClassLoader parent, File[] classpath) {
    super(parent);
    classpathEntries = entries(classpath);
  }

  public void attachFragment(File[] classpath) {
    if (fragClasspaths == null) fragClasspaths = new Vector();
    fragClasspaths.addElement(new FragmentClasspath(entries(classpath)));
  }

  static ClasspathEntry[] entries(File[] classpath) {
    ClasspathEntry[] result = new ClasspathEntry[classpath.length];
    for (int i = 0; i < classpath.length; i++) result[i] = new ClasspathEntry(new BundleFile(classpath[i]));
    return result;
  }

  protected Class findClass(String name) throws ClassNotFoundException {
    for (int i = 0; i < classpathEntries.length; i++) {
      Class c = findClassImpl(name, classpathEntries[i]);
      if (c != null) return c;
    }
    throw new ClassNotFoundException(name);
  }

  protected Class findClassImpl(String name, ClasspathEntry entry) {
    BundleEntry found = entry.getBundleFile().getEntry(name.replace('.', '/') + ".class");
    if (found == null) return null;
    byte[] bytes = found.getBytes();
    return defineClass(name, bytes, 0, bytes.length);
  }

  public static class ClasspathEntry {
    private final BundleFile bundleFile;

    public ClasspathEntry(BundleFile bundleFile) {
      this.bundleFile = bundleFile;
    }

    public BundleFile getBundleFile() {
      return bundleFile;
    }
  }

  public static class FragmentClasspath {
    public ClasspathEntry[] classpathEntries;

    public FragmentClasspath(ClasspathEntry[] classpathEntries) {
      this.classpathEntries = classpathEntries;
    }
  }
}
