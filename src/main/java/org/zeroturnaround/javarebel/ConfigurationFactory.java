package org.zeroturnaround.javarebel;

import com.talnolio.javarebel.SDKConfigurationImpl;

public class ConfigurationFactory {

  private static final Configuration instance = new SDKConfigurationImpl();

  public static Configuration getInstance() {
    return instance;
  }

}
