package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;

/**
 * Gets each entry of an archive with a stream of its contents (see JarWalker.walk).
 */
public interface JarEntryVisitor {
  void handle(InputStream in, ZipEntry entry) throws IOException;
}
