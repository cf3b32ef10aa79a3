package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.RequestIntegrationImpl;

public class RequestIntegrationFactory {

  private static final RequestIntegration instance = new RequestIntegrationImpl();

  public static RequestIntegration getInstance() {
    return instance;
  }

}
