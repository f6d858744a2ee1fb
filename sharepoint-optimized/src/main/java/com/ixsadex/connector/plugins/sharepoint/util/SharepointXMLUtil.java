/*
 * Parses XML text into DOM documents, queries them with XPath and serializes nodes back to text.
 * One DocumentBuilderFactory and one TransformerFactory are set up at class load and shared by all
 * callers. Each parse, query and transform gets its own builder, XPath or Transformer.
 * Serialization settings come from property maps such as INDENT and OMIT_XML; for example,
 * toString(doc, OMIT_XML) writes the node without an XML declaration.
 */
package com.ixsadex.connector.plugins.sharepoint.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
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

    private static final XPathFactory X_PATH_FACTORY = XPathFactory.newInstance();

    /**
     * Public and mutable: an entry added here is applied by every later transform that passes this
     * map.
     */
    public static final Map<String, String> INDENT = new HashMap<>();

    static {
        INDENT.put("indent", "yes");
    }

    public static final Map<String, String> OMIT_XML = new HashMap<>();

    static {
        OMIT_XML.put("omit-xml-declaration", "yes");
    }

    private static final DocumentBuilderFactory docBuilderFactory;
    private static final TransformerFactory transformerFactory = TransformerFactory.newInstance();
    static {
        docBuilderFactory = DocumentBuilderFactory.newInstance();
        // Refuse DOCTYPE declarations so external entities are never resolved
        try {
            docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // If the parser does not recognise the feature, DOCTYPE declarations are still
            // accepted and only entity reference expansion is switched off.
            docBuilderFactory.setExpandEntityReferences(false);
        }
    }

    public static Document loadDocument(InputSource is)
            throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilder builder = docBuilderFactory.newDocumentBuilder();
        // Each call takes a new DocumentBuilder from the shared factory, so no parser state
        // carries over between documents.
        return builder.parse(is);
    }

    public static Document loadDocument(String content)
            throws IOException, ParserConfigurationException, SAXException {
        return loadDocument(new InputSource(new StringReader(content)));
    }

    public static Node getNode(String xpathStr, Node node) throws XPathExpressionException {
        XPath xpath = X_PATH_FACTORY.newXPath();
        // Returns the first matching node in document order, or null when nothing matches; an
        // expression that selects a non-node value raises XPathExpressionException.
        return  (Node) xpath.evaluate(xpathStr, node, XPathConstants.NODE);
    }

    public static NodeList getNodes(String xpathStr, Node node) throws XPathExpressionException {
        XPath xpath = X_PATH_FACTORY.newXPath();
        return (NodeList) xpath.evaluate(xpathStr, node, XPathConstants.NODESET);
    }

    public static String getTextNode(String xpathStr, Node node) throws XPathExpressionException {
        Node foundNode = getNode(xpathStr, node);
        if (foundNode == null) {
            return null;
        }
        // Text content joins the text of all descendants, so selecting a in <a><b>x</b>y</a> gives
        // "xy"; null means no match, unlike the "" of an empty element.
        return foundNode.getTextContent();
    }

    public static void transform(Node node, Result result, Map<String, String> attributes) throws TransformerException {
        // A fresh Transformer per call keeps output properties from one call out of the next; null
        // attributes leaves the defaults in place.
        Transformer transformer = transformerFactory.newTransformer();
        if (attributes != null) {
            for (Map.Entry<String, String> entry : attributes.entrySet()) {
                transformer.setOutputProperty(entry.getKey(), entry.getValue());
            }
        }
        DOMSource source = new DOMSource(node);
        transformer.transform(source, result);
    }

    public static String toString(Node node, Map<String, String> attributes) throws TransformerException {
        StringWriter writer = new StringWriter();
        StreamResult sr = new StreamResult(writer);
        transform(node, sr, attributes);
        // Output is collected in memory and returned as one string.
        return writer.toString();
    }
}
