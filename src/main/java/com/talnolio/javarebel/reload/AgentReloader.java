package com.talnolio.javarebel.reload;

import java.lang.instrument.Instrumentation;

/**
 * Called first in premain with the agent's Instrumentation. This build has nothing to set up here.
 */
public class AgentReloader {
  public static void init(Instrumentation inst) {
  }
}
