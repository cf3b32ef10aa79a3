/*
 * Snapshot of one log file: its size and modification time are read once at construction, together
 * with a header that is either parsed from the file or supplied by the caller. Sorting puts
 * instances newest first by that captured time, and the id comes from the header.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

public class LogFile implements Comparable {
  
  public final File file;
  public final long length;
  public final long lastModified;
  public final LogHeader header;

  /** 
   * If true, then the log file header was provided by the caller,
   * so it was not read from the file.
   */
  public final boolean headerProvided;
  
  public LogFile(File file) throws IOException {
    this(file, new LogHeader(file), false);
  }

  public LogFile(File file, LogHeader header) {
    this(file, header, true);
  }

  private LogFile(File file, LogHeader header, boolean headerProvided) {
    this.file = file;
    // Read once, so later growth or touches of the file are not reflected.
    this.length = file.length();
    this.lastModified = file.lastModified();
    this.header = header;
    this.headerProvided = headerProvided;
  }

  public String getId() {
    return header.getId();
  }

  public int compareTo(Object o) {
    // Reverses the natural order: with times 200 and 100, the 200 instance compares as -1 and
    // sorts first.
    long otherLastModified = ((LogFile) o).lastModified;
    // Newest first
    return otherLastModified > lastModified ? 1 : (otherLastModified == lastModified ? 0 : -1);
  }

  public String toString() {
    return "Log File {file=" + file.getName() + "; length=" + length + "; lastModified=" + LogFileManager.formatTime(lastModified) + "; id=" + getId() + "}";
  }

}
