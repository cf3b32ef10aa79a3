/*
 * Holds an application's id, type, deployed version and update time, and converts them to and from
 * a property map keyed id, type, deployedVersion and updated. Reading from a map goes through the
 * type setter, so a stored type other than JAR, WAR or EAR makes construction fail with
 * IllegalArgumentException.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Properties;

public class ApplicationMetadata {
  
  private String applicationId;
  private String applicationType;
  private String deployedVersion;
  private Long updated;

  public ApplicationMetadata() {
    this(null);
  }

  public ApplicationMetadata(Map values) {
    if (values != null) readFrom(values);
  }

  public String getApplicationId() {
    return applicationId;
  }

  public void setApplicationId(String applicationId) {
    this.applicationId = applicationId;
  }

  public String getApplicationType() {
    return applicationType;
  }
  
  /**
   * Null is accepted and clears the type; any other value must be exactly JAR, WAR or EAR,
   * case-sensitive, or nothing is stored.
   */
  public void setApplicationType(String applicationType) {
    if (applicationType != null) {
      if (!"JAR".equals(applicationType) && !"WAR".equals(applicationType) && !"EAR".equals(applicationType)) {
        throw new IllegalArgumentException("Unknown type '" + applicationType + "'");
      }
    }
    this.applicationType = applicationType;
  }

  public String getDeployedVersion() {
    return deployedVersion;
  }

  public void setDeployedVersion(String projectId) {
    this.deployedVersion = projectId;
  }

  public Long getUpdated() {
    return updated;
  }
  
  public void setUpdated(Long updated) {
    this.updated = updated;
  }

  /**
   * Null fields are left out rather than written, so reading the result back through readFrom
   * restores them as null; updated is stored as its decimal string.
   */
  public Properties toProperties() {
    Properties properties = new Properties();
    if (applicationId != null) properties.setProperty("id", applicationId);
    if (applicationType != null) properties.setProperty("type", applicationType);
    if (deployedVersion != null) properties.setProperty("deployedVersion", deployedVersion);
    if (updated != null) properties.setProperty("updated", updated.toString());    
    return properties;
  }

  private void readFrom(Map values) {
    applicationId = (String) values.get("id");
    setApplicationType((String) values.get("type"));
    deployedVersion = (String) values.get("deployedVersion");
    // Unlike the other fields, which are cast to String, updated goes through
    // PropertiesFiles.toLong.
    updated = PropertiesFiles.toLong(values.get("updated"));
  }
  
}
