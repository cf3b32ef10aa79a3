/*
 * Holds a deployment's checksum, added value and deploying server, loaded from a map of values and
 * written back out as Properties.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

public class DeploymentInfo
{
  private String checksum;
  private Long added;
  private String serverDeployed;

  public DeploymentInfo() {}

  public DeploymentInfo(Map values)
  {
    load(values);
  }

  public String getChecksum()
  {
    return checksum;
  }

  public void setChecksum(String checksum)
  {
    this.checksum = checksum;
  }

  public Long getAdded()
  {
    return added;
  }

  public void setAdded(Long added)
  {
    this.added = added;
  }

  public String getServerDeployed()
  {
    return serverDeployed;
  }

  public void setServerDeployed(String serverDeployed)
  {
    this.serverDeployed = serverDeployed;
  }

  /**
   * Null fields are left out, so a Properties made here, being a Map, can be passed back to the
   * Map constructor and yields null for those keys; added is written with Long.toString.
   */
  public Properties toProperties()
  {
    Properties properties = new Properties();
    if (checksum != null)
      properties.setProperty("checksum", checksum);
    if (added != null)
      properties.setProperty("added", added.toString());
    if (serverDeployed != null)
      properties.setProperty("serverDeployed", serverDeployed);
    return properties;
  }

  private void load(Map values)
  {
    // A missing key gives null; a checksum or serverDeployed value that is not a String throws
    // ClassCastException.
    checksum = (String)values.get("checksum");
    added = PropertiesFiles.toLong(values.get("added"));
    serverDeployed = (String)values.get("serverDeployed");
  }
}
