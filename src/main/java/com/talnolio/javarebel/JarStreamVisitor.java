package com.talnolio.javarebel;

import java.io.IOException;
import java.util.zip.ZipEntry;

/**
 * Gets each entry of an archive without its contents (see JarWalker.walk).
 */
public interface JarStreamVisitor {
  void visitEntry(ZipEntry entry) throws IOException;
}
