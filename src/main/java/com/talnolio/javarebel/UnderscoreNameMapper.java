/*
 * Restores dotted module names in archive entry paths: the first segment "web_war" of
 * "web_war/index.jsp" becomes "web.war" when it is listed in entries, and other paths pass through
 * unchanged.
 */
package com.talnolio.javarebel;

import java.util.Set;

class UnderscoreNameMapper implements NameMapper {

  private final Set entries;
  private final GlassFish2EarDir owner;
  
  UnderscoreNameMapper(GlassFish2EarDir owner, Set entries) {
    this.owner = owner;
    this.entries = entries;
  }

  public String mapName(String name) {
    String prefix = StringUtil.substringBefore(name, "/");
    if (entries.contains(prefix)) {
      return prefix.replace('_', '.') + name.substring(prefix.length());
    } else {
      return name;
    }
  }
}
