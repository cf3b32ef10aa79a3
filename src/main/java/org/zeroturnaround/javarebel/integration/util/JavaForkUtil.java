package org.zeroturnaround.javarebel.integration.util;

import java.util.List;

/**
 * Passes the agent on to a forked JVM.
 */
public class JavaForkUtil {

  /**
   * args is the command line of a java process (the executable first); the agent option goes
   * right after the executable unless an option for this jar is there already.
   */
  public static void processArguments(List args) {
    String option = "-javaagent:" + AgentUtil.getRebelJarPath().getAbsolutePath();
    for (int i = 0; i < args.size(); i++) {
      Object arg = args.get(i);
      if (arg != null && arg.toString().startsWith(option)) return;
    }
    args.add(args.isEmpty() ? 0 : 1, option);
  }
}
