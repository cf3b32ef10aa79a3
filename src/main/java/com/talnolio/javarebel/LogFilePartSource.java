/*
 * Multipart source that sends a log file from a byte offset up to the file's size at the moment
 * the source was built.
 */
package com.talnolio.javarebel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.httpclient.methods.multipart.PartSource;

class LogFilePartSource implements PartSource {

  private static final byte[] EMPTY_BYTES = new byte[0];

  private final File file;
  private final String fileName;
  private final long offset;
  private final long length;

  public LogFilePartSource(File file, long offset) throws FileNotFoundException {
    if (!file.isFile()) throw new FileNotFoundException("File is not a normal file.");
    if (!file.canRead()) throw new FileNotFoundException("File is not readable.");

    this.file = file;
    this.fileName = file.getName();
    this.offset = offset;
    // The byte count is fixed at construction: a 1000-byte file read from offset 300 gives 700,
    // and offset 1200 gives max(-200, 0) = 0.
    this.length = Math.max(file.length() - offset, 0);
  }

  public long getLength() {
    return length;
  }

  public String getFileName() {
    return (fileName == null) ? "noname" : fileName;
  }

  public InputStream createInputStream() throws IOException {
    if (length == 0L) return new ByteArrayInputStream(EMPTY_BYTES);
    else {
      InputStream fs = new FileInputStream(file);
      fs.skip(offset);
      // The limit keeps the stream at exactly the length reported by getLength, even if the log
      // has grown in the meantime.
      return new BufferedInputStream(new LimitedInputStream(fs, length));
    }
  }

  public String toString() {
    return "BoundedFilePartSource[" + fileName + ", " + offset + ", " + length + "]";
  }
}
