package com.talnolio.javarebel;

import java.io.File;
import java.util.Collection;
import java.util.Collections;

/**
 * The log files of the log service; null from get() until the log is on.
 */
public class LogManager {

  public static LogManager get() {
    return RebelLog.getLogFile() == null ? null : new LogManager();
  }

  public Collection getLogFiles() {
    return Collections.singletonList(CurrentLogFile.get());
  }

  public File findFile(String id) {
    LogFile current = CurrentLogFile.get();
    return id.equals(current.getId()) ? current.file : null;
  }
}
