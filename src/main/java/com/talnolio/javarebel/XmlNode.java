package com.talnolio.javarebel;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * An XML element with its attributes, text and child elements, read with the JDK's own parser.
 */
public class XmlNode {

  private String name;
  private final Map attributes = new HashMap();
  private final StringBuffer content = new StringBuffer();
  private final List children = new ArrayList();

  /**
   * Parses a document and fills this node as its root element.
   */
  public void parse(Reader reader) throws XmlException, IOException {
    Element root;
    try {
      DocumentBuilder builder = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder();
      // Errors reach the caller as XmlException only, not also as a line on the console.
      builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler() {
        public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
          throw e;
        }
      });
      root = builder.parse(new InputSource(reader)).getDocumentElement();
    }
    catch (org.xml.sax.SAXException e) {
      throw new XmlException(e.getMessage(), e);
    }
    catch (javax.xml.parsers.ParserConfigurationException e) {
      throw new XmlException(e.getMessage(), e);
    }
    fill(root);
  }

  private void fill(Element element) {
    name = element.getTagName();
    NamedNodeMap attrs = element.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++) {
      Node attr = attrs.item(i);
      attributes.put(attr.getNodeName(), attr.getNodeValue());
    }
    NodeList nodes = element.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      if (node.getNodeType() == Node.ELEMENT_NODE) {
        XmlNode child = new XmlNode();
        child.fill((Element) node);
        children.add(child);
      }
      else if (node.getNodeType() == Node.TEXT_NODE || node.getNodeType() == Node.CDATA_SECTION_NODE) {
        content.append(node.getNodeValue());
      }
    }
  }

  public String getName() {
    return name;
  }

  public String getContent() {
    return content.toString();
  }

  /**
   * Null when the attribute is absent.
   */
  public String getAttribute(String name) {
    return (String) attributes.get(name);
  }

  /**
   * Child elements in document order.
   */
  public Collection getChildren() {
    return children;
  }

}
