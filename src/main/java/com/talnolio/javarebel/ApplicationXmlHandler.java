package com.talnolio.javarebel;

/**
 * Receives the modules of an EAR's META-INF/application.xml.
 */
interface ApplicationXmlHandler {
  void onClientModule(String module);

  void onIgnoredModule(String module);

  void onEjbModule(String module);

  void onJavaModule(String module);

  void onWebModule(String module, String contextRoot);
}
