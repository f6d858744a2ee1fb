/*
 * Parses XML from a string or an InputSource into DOM documents, runs XPath queries against DOM
 * nodes, and serializes nodes back to text. The static initializer configures shared factories
 * once, with external entities, external DTD loading, XInclude and entity expansion turned off.
 * Each call then takes a fresh DocumentBuilder, XPath or Transformer from those factories. INDENT
 * and OMIT_XML are ready-made output-property maps meant as the attributes argument of transform
 * and toString.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SharepointXMLUtil {

   private static final DocumentBuilderFactory docBuilderFactory;
   private static final XPathFactory X_PATH_FACTORY = XPathFactory.newInstance();
   private static final TransformerFactory transformerFactory;
   /**
    * Both maps are filled once in the static block below, with one output property each, and can
    * be combined by merging their entries.
    */
   public static final Map<String,String> INDENT = new HashMap<>();
   public static final Map<String,String> OMIT_XML = new HashMap<>();
   static {
      docBuilderFactory = DocumentBuilderFactory.newInstance();
      // do not resolve external entities or DTDs from parsed content
      try {
         // setFeature throws ParserConfigurationException if the parser does not support a
         // feature; wrapping it in ExceptionInInitializerError makes class loading fail rather
         // than leaving a factory that is only partly configured.
         docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException e) {
         throw new ExceptionInInitializerError(e);
      }
      docBuilderFactory.setXIncludeAware(false);
      docBuilderFactory.setExpandEntityReferences(false);
      transformerFactory = TransformerFactory.newInstance();
      INDENT.put(OutputKeys.INDENT, "yes");
      OMIT_XML.put(OutputKeys.OMIT_XML_DECLARATION, "yes");
   }
   
   public static Document loadDocument(InputSource inputSource) throws IOException, SAXException, ParserConfigurationException {
      // A new builder is taken for every parse, so no DocumentBuilder instance is shared between
      // calls.
      DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
      return builder.parse(inputSource);
   }

   public static Document loadDocument(String content) throws IOException, ParserConfigurationException, SAXException {
      // The content arrives as characters through a StringReader, so any encoding named in the XML
      // declaration plays no part in decoding.
      return loadDocument(new InputSource(new StringReader(content)));
   }

   public static Node getNode(String xpathStr, Node node) throws XPathExpressionException {
      XPath xpath = X_PATH_FACTORY.newXPath();
      // Returns the first matching node in document order, or null when the expression matches
      // nothing.
      return (Node)xpath.evaluate(xpathStr, node, XPathConstants.NODE);
   }

   public static NodeList getNodes(String xpathStr, Node node) throws XPathExpressionException {
      XPath xpath = X_PATH_FACTORY.newXPath();
      // A query with no matches yields an empty NodeList rather than null.
      return (NodeList)xpath.evaluate(xpathStr, node, XPathConstants.NODESET);
   }

   public static String getTextNode(String xpathStr, Node node) throws XPathExpressionException {
      Node foundNode = getNode(xpathStr, node);
      if (foundNode == null) {
         return null;
      } else {
         // For an element this joins all descendant text, so "<a>x<b>y</b></a>" queried with "/a"
         // returns "xy".
         return foundNode.getTextContent();
      }
   }

   public static void transform(Node node, Result result, Map<String, String> attributes) throws TransformerException {
      // A transformer built without a stylesheet is an identity transform, so the node is written
      // out unchanged apart from the output properties set below.
      Transformer transformer = transformerFactory.newTransformer();
      // An empty map gives the default serialization; setOutputProperty rejects keys it does not
      // recognise with IllegalArgumentException.
      for (Map.Entry<String,String> entry : attributes.entrySet()) {
         transformer.setOutputProperty(entry.getKey(), entry.getValue());
      }
      DOMSource source = new DOMSource(node);
      transformer.transform(source, result);
   }

   public static String toString(Node node, Map<String,String> attributes) throws TransformerException {
      // The serialized output collects in memory and is returned as one string.
      StringWriter writer = new StringWriter();
      StreamResult streamResult = new StreamResult(writer);
      transform(node, streamResult, attributes);
      return writer.toString();
   }
}
