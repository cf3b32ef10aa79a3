package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.ServletIntegrationImpl;

public class ServletIntegrationFactory {

  private static final ServletIntegration instance = new ServletIntegrationImpl();

  public static ServletIntegration getInstance() {
    return instance;
  }

}
