package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the module elements of an EAR's application.xml: web (web-uri, context-root), ejb, java,
 * connector (ignored); any other module kind is a client module.
 */
class ApplicationXmlParser {

  static void parse(byte[] xml, ApplicationXmlHandler handler) {
    Element root;
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    } catch (Exception e) {
      throw new IllegalStateException("Could not parse application.xml: " + e.getMessage(), e);
    }
    NodeList modules = root.getElementsByTagName("module");
    for (int i = 0; i < modules.getLength(); i++) {
      for (Node n = modules.item(i).getFirstChild(); n != null; n = n.getNextSibling()) {
        if (n.getNodeType() != Node.ELEMENT_NODE) continue;
        Element e = (Element) n;
        String kind = e.getTagName();
        if ("web".equals(kind)) {
          handler.onWebModule(text(e, "web-uri"), text(e, "context-root"));
        } else if ("ejb".equals(kind)) {
          handler.onEjbModule(e.getTextContent().trim());
        } else if ("java".equals(kind)) {
          handler.onJavaModule(e.getTextContent().trim());
        } else if ("connector".equals(kind)) {
          handler.onIgnoredModule(e.getTextContent().trim());
        } else if (!"alt-dd".equals(kind)) {
          handler.onClientModule(e.getTextContent().trim());
        }
      }
    }
  }

  private static String text(Element parent, String tag) {
    NodeList nodes = parent.getElementsByTagName(tag);
    return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
  }
}
