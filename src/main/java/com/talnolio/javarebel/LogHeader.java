/*
 * Models the header block at the top of a log file: a HEADER marker line, one "NAME value" line
 * per field, and an EOF HEADER marker. A new instance describes the current log from the running
 * JVM, while the file constructor parses an existing file's header. writeHeader and readHeader
 * share this layout, so a written header reads back into the same fields, and the three identity
 * fields make up getId.
 */
package com.talnolio.javarebel;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;

public class LogHeader {
  
  /**
   * Written headers use the platform line ending; readLine accepts any of the usual endings when
   * reading them back.
   */
  private static final String lineSeparator = System.getProperty("line.separator");

  public String version;
  public String jvmId;
  public long jvmStarted;
  public long logStarted;

  public LogHeader() {
    version = "2";
    jvmId = JvmInfo.jvmId;
    jvmStarted = ProductInfo.getStartTime();
    logStarted = System.currentTimeMillis();
  }

  /**
   * Fields missing from the file keep Java defaults (null or 0), since the defaults of the
   * no-argument constructor are not applied here.
   */
  public LogHeader(File file) throws IOException {
    BufferedReader input = new BufferedReader(new FileReader(file));
    try {
      readHeader(input);
    } finally {
      StreamUtil.close(input);
    }
  }

  private void readHeader(BufferedReader input) throws IOException {
    String line;
    boolean headerStarted = false;
    boolean eofHeader = false;
    // Lines before the start marker are skipped; reading stops once the end marker has been seen
    // or the file ends, with no error when a marker is missing.
    for (; ((line = input.readLine()) != null) && !eofHeader;) {
      if (!headerStarted) {
        if ("-------- HEADER --------".equals(line)) {
          headerStarted = true;
        }
        continue;
      }
      if ("-------- EOF HEADER --------".equals(line)) {
        eofHeader = true;
        continue;
      }
      // The name keeps its trailing space to match parseLine's keys: "JVM_STARTED 1700" gives
      // "JVM_STARTED " and "1700". A line without a space gives pos -1, an empty name and the
      // whole line as value, which parseLine ignores.
      int pos = line.indexOf(' ');
      String name = line.substring(0, pos+1); // include space
      String value = line.substring(pos+1);
      parseLine(name, value);
    }
  }

  private void parseLine(String name, String value) {
    // Unknown names are ignored; a non-numeric time value throws NumberFormatException out of the
    // constructor.
    if ("VERSION ".equals(name)) {
      version = value;
    } else if ("JVM_ID ".equals(name)) {
      jvmId = value;
    } else if ("JVM_STARTED ".equals(name)) {
      jvmStarted = Long.parseLong(value);
    } else if ("LOG_STARTED ".equals(name)) {
      logStarted = Long.parseLong(value);
    }
  }

  public void writeHeader(Writer output) throws IOException {
    output.write("-------- HEADER --------");
    output.write(lineSeparator);
    output.write("VERSION ");
    output.write(version);
    output.write(lineSeparator);
    output.write("JVM_ID ");
    output.write(jvmId);
    output.write(lineSeparator);
    output.write("JVM_STARTED ");
    output.write(String.valueOf(jvmStarted));
    output.write(lineSeparator);
    output.write("LOG_STARTED ");
    output.write(String.valueOf(logStarted));
    output.write(lineSeparator);
    output.write("-------- EOF HEADER --------");
    output.write(lineSeparator);
  }

  /**
   * For example, jvmId abc, jvmStarted 10 and logStarted 20 give "abc-10-20".
   */
  public String getId() {
    return jvmId + "-" + jvmStarted + "-" + logStarted;
  }
  
  public String toString() {
    try {
      StringWriter output = new StringWriter();
      writeHeader(output);
      return output.getBuffer().toString();
    } catch (IOException e) {
      throw AgentLocator.errorEchoAndWrap(e);
    }
  }
  
}
