/*
 * Parses a stream as UTF-8 into an XmlNode tree and reads text, attributes and named children from
 * nodes. Values pass through StringUtil.trimToNull before callers test them for null.
 */
package com.talnolio.javarebel;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class XmlParser {
  
  public static XmlNode parseXml(InputStream content) throws XmlException, IOException {
    XmlNode node = new XmlNode();
    // Decodes the bytes as UTF-8 whatever encoding the document declares. This method does not
    // close the reader.
    InputStreamReader reader = new InputStreamReader(content, Charset.forName("UTF-8"));
    node.parse(reader);
    return node;
  }

  public static String getText(XmlNode node) {
    return StringUtil.trimToNull(node.getContent());
  }

  public static String getAttribute(XmlNode node, String name) {
    return StringUtil.trimToNull(node.getAttribute(name));
  }

  /**
   * Throws IllegalArgumentException when the trimmed attribute comes back null.
   */
  public static String getRequiredAttribute(XmlNode node, String name) {
    String value = getAttribute(node, name);
    if (value == null) {
      throw new IllegalArgumentException("Attribute '" + name + "' is required");
    }
    return value;
  }

  /**
   * Falls back to the node's text when the attribute is null, and throws IllegalStateException
   * only when both are null.
   */
  public static String getAttributeOrText(XmlNode node, String name) {
    String value = getAttribute(node, name);
    if (value == null) value = getText(node);
    if (value == null) {
      throw new IllegalStateException("Attribute '" + name + "' is required");
    }
    return value;
  }

  /**
   * Returns the first matching child in getChildren order, or null. name must not be null because
   * equals is called on it.
   */
  public static XmlNode findChild(XmlNode node, String name) {
    for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
      XmlNode child = (XmlNode) it.next();
      if (name.equals(child.getName())) return child;
    }
    return null;
  }

  /**
   * Returns every match in getChildren order, or an empty array when none match.
   */
  public static XmlNode[] findChildren(XmlNode node, String name) {
    List found = new ArrayList();
    for (Iterator it = node.getChildren().iterator(); it.hasNext();) {
      XmlNode child = (XmlNode) it.next();
      if (name.equals(child.getName())) found.add(child);
    }
    return (XmlNode[]) found.toArray(new XmlNode[found.size()]);
  }

  public static XmlNode[] getChildren(XmlNode node) {
    Collection coll = node.getChildren();
    return (XmlNode[]) coll.toArray(new XmlNode[coll.size()]);
  }

}
