/*
 * Stand-in for Equinox 3.0.x's BundleEntry, which no registry serves: one file of a BundleFile,
 * holding only getLocalURL, which Eclipse301DefaultClassLoaderClassBytecodeProcessor reads, and
 * the bytes the DefaultClassLoader stand-in defines classes from.
 */
package org.eclipse.osgi.framework.adaptor.core;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

public class BundleEntry {

  private final File file;

  public BundleEntry(File file) {
    this.file = file;
  }

  public URL getLocalURL() {
    try {
      return file.toURI().toURL();
    } catch (MalformedURLException e) {
      throw new IllegalStateException(e);
    }
  }

  public byte[] getBytes() {
    try {
      return Files.readAllBytes(file.toPath());
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
