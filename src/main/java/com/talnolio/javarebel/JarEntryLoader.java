/*
 * Acts as a jar visitor that loads each entry whose name starts with plugins and ends with .jar as
 * a plugin, passing false so its id is not enabled by default.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipEntry;

final class JarEntryLoader implements JarStreamVisitor {
  private final File jar;

  JarEntryLoader(File jar) {
    this.jar = jar;
  }

  public void visitEntry(ZipEntry ze) throws IOException {
    if (ze.getName().startsWith("plugins") && ze.getName().endsWith(".jar")) {
      // For example, plugins/b.jar inside /opt/a.jar gives jar:file:/opt/a.jar!/plugins/b.jar.
      URL url = new URL("jar:" + jar.toURI().toURL() + "!/" + ze.getName());
      PluginChecker.loadPlugin(url, false);
    }
  }
}
