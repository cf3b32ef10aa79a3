/*
 * Loads classes from a single URL and supplies native libraries by copying them from the system
 * class path to temporary files.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;

class JNotifyClassLoader extends UrlClassLoaderBase {
  public JNotifyClassLoader(URL cp) {
    super(cp);
  }

  /** Overrides {@link ClassLoader#findLibrary(String libname)}.*/
  protected String findLibrary(String libname) {
    // The name is mapped per platform, for example "jnotify" becomes "libjnotify.so" on Linux and
    // "jnotify.dll" on Windows.
    String mappedName = System.mapLibraryName(libname);
    URL is = ClassLoader.getSystemClassLoader().getResource("jnotify/" + mappedName);
    if (is != null) {
      File dest;
      try {
        // The copied library is deleted when the JVM exits.
        dest = File.createTempFile("jrtmp" + libname, null);
        dest.deleteOnExit();

        FileUtil.copy(is.openStream(), dest);
        return dest.getCanonicalPath();
      } catch (IOException e) {
        RebelLog.echo("Failed to load JNotify native library " + libname);
        RebelLog.errorEcho(e);
      }
    }

    // A null return makes the JVM fall back to its default library search path.
    return null;
  }
}
