/*
 * Fetches the XML description of a SharePoint web application by posting a GetContent SOAP request
 * for its VirtualServer object and returning the GetContentResult text. Cookie handling and extra
 * headers come from SharepointAuthUtil.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SOAPContent {

    private static final Logger logger = LoggerFactory.getLogger(SOAPContent.class);
    private final SharepointHttpClient httpClient;
    private final SharepointAuthUtil sharepointAuthUtil;


    public SOAPContent(SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil) {
        this.httpClient = httpClient;
        this.sharepointAuthUtil = sharepointAuthUtil;
    }

    /**
     * Unlike the same lookup in DefaultSharepointClient, failures are not turned into an empty
     * Optional. IO, parser configuration, XPath and SAX errors are logged and rethrown, and any
     * other exception propagates unlogged. On success the Optional always holds the result text.
     */
    public Optional<String> getVirtualServerXml(String webApplicationUrl) throws Exception {
        String url = SharepointCSOMUtil.getContentSOAPUrl(webApplicationUrl);
        String payload = SharepointCSOMUtil.getContentSOAPTemplate("VirtualServer", null, true);
        try {
            // try-with-resources closes the response after parsing or on any exception.
            try (CloseableHttpResponse response = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
                    .withAccept("text/xml")
                    .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
                    .withHeaders(sharepointAuthUtil.getAdditionalHeaders(webApplicationUrl))
                    .post(new StringEntity(payload, ContentType.TEXT_XML))) {

                InputStream stream = response.getEntity().getContent();
                Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
                return Optional.of(SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument));
            }

        } catch (IOException | ParserConfigurationException | XPathExpressionException | SAXException e) {
            logger.error("Error while processing getVirtualServerXml with webApplicationUrl [{}]", webApplicationUrl, e);
            throw e;
        }
    }
}
