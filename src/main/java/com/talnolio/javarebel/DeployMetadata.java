package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A parsed liverebel.xml: the application name (also its token) and version, e.g.
 * {@code <application><name>demo</name><version>1</version></application>}. A module of another
 * application has no version.
 */
public class DeployMetadata {
  private final String appName;
  private final String version;

  public DeployMetadata(String appName, String version) {
    this.appName = appName;
    this.version = version;
  }

  public static DeployMetadata parse(byte[] data) throws Exception {
    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
    String name = text(root, "name");
    if (name == null) throw new IllegalArgumentException("liverebel.xml has no application name");
    return new DeployMetadata(name, text(root, "version"));
  }

  private static String text(Element root, String tag) {
    NodeList nodes = root.getElementsByTagName(tag);
    if (nodes.getLength() == 0) return null;
    String value = nodes.item(0).getTextContent().trim();
    return value.length() == 0 ? null : value;
  }

  public String getToken() {
    return appName;
  }

  public String getAppName() {
    return appName;
  }

  public String getVersion() {
    return version;
  }

  public String toString() {
    return "liverebel.xml [name=" + appName + ", version=" + version + "]";
  }
}
