package com.talnolio.javarebel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogFileManager {
  public static String formatTime(long time) {
    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(time));
  }
}
