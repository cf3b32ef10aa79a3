package com.talnolio.javarebel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The agent's static log. Settings come from ProductInfo (rebel.log, rebel.log.file,
 * rebel.log.trace, rebel.log.stdout, rebel.log.roll) when it calls initialize(); until then only
 * the console echo works.
 */
public class RebelLog {

  private static final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

  private static volatile PrintWriter out;
  private static volatile File dumpDir;
  private static volatile File logFile;
  private static volatile boolean trace;
  private static volatile boolean stdout = true;
  private static volatile String productName;

  /**
   * The log is on when rebel.log.file names a file or rebel.log is true (then the file is
   * <metadata or user home dir>/<title>.log).
   */
  public static synchronized void initialize() {
    String fileName = ProductInfo.getLogFile();
    File file = null;
    if (fileName != null && fileName.length() > 0) {
      file = new File(fileName);
    }
    else if ("true".equalsIgnoreCase(ProductInfo.getLog())) {
      File dir = ProductInfo.getMetadataDir() != null ? ProductInfo.getMetadataDir() : ProductInfo.getUserHomeDir();
      file = new File(dir, ProductInfo.getSpecificationTitle2() + ".log");
    }
    productName = ProductInfo.getProductName();
    stdout = ProductInfo.isLogStdout();
    if (file == null) return;
    file = file.getAbsoluteFile();
    try {
      if (file.getParentFile() != null) file.getParentFile().mkdirs();
      // Without rolling the file starts over at each start; with it the new lines are appended.
      OutputStream os = new FileOutputStream(file, ProductInfo.isLogRoll());
      out = new PrintWriter(new OutputStreamWriter(os, "UTF-8"), true);
      trace = ProductInfo.isLogTrace();
      dumpDir = trace ? new File(file.getParentFile(), "dump") : null;
      logFile = file;
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /** The file the log writes to, or null when the log is off. */
  public static File getLogFile() {
    return logFile;
  }

  public static boolean isEnabled() {
    return out != null;
  }

  public static boolean isTraceEnabled() {
    return out != null && trace;
  }

  public static void log(String msg) {
    PrintWriter w = out;
    if (w == null) return;
    synchronized (w) {
      w.println(timeFormat.format(new Date()) + " " + msg);
    }
  }

  public static void trace(String msg) {
    if (isTraceEnabled()) log(msg);
  }

  /**
   * Writes the text as given.
   */
  public static void traceCrypt(String msg) {
    trace(msg);
  }

  public static void error(Throwable t) {
    PrintWriter w = out;
    if (w == null) return;
    synchronized (w) {
      w.print(timeFormat.format(new Date()) + " ");
      t.printStackTrace(w);
    }
  }

  public static void errorTrace(Throwable t) {
    if (isTraceEnabled()) error(t);
  }

  public static void errorEcho(Throwable t) {
    if (stdout) t.printStackTrace(System.err);
    error(t);
  }

  public static void echo() {
    echo("");
  }

  public static void echo(String msg) {
    if (stdout) System.out.println(msg);
    log(msg);
  }

  public static void echoPrefix(String msg) {
    echo(productName == null ? msg : productName + ": " + msg);
  }

  /**
   * Writes the bytes to dump/<name>.class beside the log file; only while trace logging is on.
   */
  public static void dump(String name, byte[] bytes) {
    File dir = dumpDir;
    if (dir == null || bytes == null) return;
    File file = new File(dir, name + ".class");
    try {
      file.getParentFile().mkdirs();
      OutputStream os = new FileOutputStream(file);
      try {
        os.write(bytes);
      }
      finally {
        os.close();
      }
    }
    catch (IOException e) {
      error(e);
    }
  }
}
