/*
 * Handlers that list the agent's log files and send one of them starting at a byte offset. When
 * the log service is in use the files come from LogManager; otherwise the single CurrentLogFile is
 * the only candidate.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.httpclient.methods.multipart.PartSource;

class LogCommands {

  public static Object getLogFiles() {
    // With logging disabled the answer is null rather than an empty list.
    if (!RebelLog.isEnabled()) return null;

    List result = new ArrayList();
    if (RebelEnvironment.usesLogService()) {
      LogManager logManager = LogManager.get();
      if (logManager == null) throw new IllegalStateException("Logging is not initialized yet.");
      for (Iterator it = logManager.getLogFiles().iterator(); it.hasNext();) {
        LogFile logFile = (LogFile) it.next();
        result.add(ConnectionMaps.connectionToMap(logFile));
      }
    } else {
      result.add(ConnectionMaps.connectionToMap(CurrentLogFile.get()));
    }
    return result;
  }

  public static PartSource downloadLogFile(Command c) throws Exception {
    String id = (String) c.params.get("id");
    if (id == null) throw new CommandException("Id must be provided.");

    // The offset has to arrive as a JSON integer, which is parsed as Long. It is checked before
    // the logging state, so bad input is rejected even when logging is off.
    Long offset = (Long) c.params.get("offset");
    if (offset == null) throw new CommandException("Offset must be provided.");

    if (offset.longValue() < 0) throw new CommandException("Offset must be non-negative.");

    if (RebelLog.isEnabled()) {
      File file = null;
      if (RebelEnvironment.usesLogService()) {
        LogManager logManager = LogManager.get();
        if (logManager == null) throw new IllegalStateException("Logging is not initialized yet.");
        file = logManager.findFile(id);
      } else {
        LogFile logFile = CurrentLogFile.get();
        // Without the log service, only the current file's id matches; any other id falls through
        // to the unknown-file error.
        if (id.equals(logFile.getId())) {
          file = logFile.file;
        }
      }
      if (file == null) {
        throw new CommandException("Unknown log file '" + id + "'.");
      }
      return new LogFilePartSource(file, offset.longValue());
    } else {
      throw new CommandException("Logging is disabled.");
    }
  }
}
