package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.List;

public class StackTraceFilter {

  /**
   * Filters out some exception stack trace lines to make it more compact.
   * <p>Applied rules:</p>
   * <ul>
   * <li>restore the original class names of generated classes
   * <li>remove suffix <tt>__RS__...</tt> from method names
   * <li>replace generated constructor names with <tt>&lt;init></tt>
   * <li>replace <tt>__rebel_clinit</tt> with <tt>&lt;clinit></tt>
   * <li>remove lines that refer to generated code (except the topmost line)
   * </ul>
   *
   * @param original Original exception stack trace.
   * @return Filtered exception stack trace.
   */
  public static StackTraceElement[] filterStackTrace(StackTraceElement[] original) {
    List strace = new ArrayList(original.length);
    for (int i = 0; i < original.length; ++i) {
      StackTraceElement trace = original[i];
      String clazz = trace.getClassName(); // fully-qualified class name
      String method = trace.getMethodName(); // method/constructor name
      int line = trace.getLineNumber();
      // Only index 0 gets the topmost-line exemption.
      boolean isTopmost = i == 0;
      // The topmost line is always kept; other lines of alias classes
      // or with internal line numbers are dropped:
      if (isTopmost || !NameUtil.hasAliasMarker(clazz) && !isInternalLine(line)) {
        // A topmost line with an internal line number is kept unchanged.
        if (!isTopmost || !isInternalLine(line)) {
          // Names are only rewritten for classes carrying the method marker. "__rebel_clinit" is
          // restored for any class. These rewrites undo the names MethodRemapper produces.
          if (NameUtil.hasMethodMarker(clazz)) {
            // remove suffix and mangled methods:
            clazz = NameUtil.stripMarker(clazz);
            if (NameUtil.isRsName(method)) {
              // E.g. "run__RS__x" becomes "run".
              method = method.substring(0, method.indexOf("__RS__"));
            } else if (NameUtil.isPythonConstructor(method)) {
              method = "<init>";
            }
          }
          if ("__rebel_clinit".equals(method)) {
            method = "<clinit>";
          }
        }
        // The file name and line number are kept as they were, even when the names were rewritten.
        strace.add(new StackTraceElement(clazz, method, trace.getFileName(), line));
      }
    }
    return (StackTraceElement[]) strace.toArray(new StackTraceElement[strace.size()]);
  }

  /**
   * Lines numbered 50001 to 50003 and 65531 to 65533 count as internal.
   */
  private static boolean isInternalLine(int line) {
    return line >= 50001 && line <= 50003 || line == 65531 || line == 65532 || line == 65533;
  }

}
