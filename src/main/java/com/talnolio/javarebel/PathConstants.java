package com.talnolio.javarebel;

public class PathConstants {
  /** Name of the agent's data directory inside its work directory. */
  public static final String APP_DATA_DIR_NAME = "data";
}
