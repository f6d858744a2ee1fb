/*
 * Calls SharePoint's SOAP GetContent service for virtual server, content database and site
 * descriptions. Each public query builds a SOAP template from an object type, an optional id and a
 * flag. performSoapRequest then posts the template to the site's SOAP URL, parses the XML reply
 * and returns the text of its GetContentResult node. The public methods either return that text or
 * pass it to CSOMParser. Failsafe errors become client exceptions, while I/O and XML errors become
 * unchecked runtime exceptions.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.client.request.DataBaseRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.ContentDatabaseSite;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.CSOMParser;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import net.jodah.failsafe.FailsafeException;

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
  private final AuthChecker authChecker;

  @Inject
  public SOAPContent(
      SharepointHttpClient httpClient,
      final SharepointAuthUtil sharepointAuthUtil,
      AuthChecker authChecker) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
    this.authChecker = authChecker;
  }

  /**
   * Reads the web application's virtual server description, then lets CSOMParser pull the content
   * database entries out of it into a set.
   */
  public Set<String> getVirtualServerDataBases(DataBaseRequest request)
      throws SharePointClientException {

    final Optional<String> server = virtualServer(request.webApplication());

    if (!server.isPresent()) {
      throw new SharepointRuntimeException(
          request.webContentSoapUrl() + "- virtual version not found");
    }

    return CSOMParser.getContentDatabaseFromVirtualServer(server.get());
  }

  /**
   * Reads one content database's description by its id, then lets CSOMParser list the sites it
   * contains.
   */
  public List<ContentDatabaseSite> getContentDatabaseSites(DataBaseSitesRequest request)
      throws SharePointClientException {
    final Optional<String> server = contentDatabase(request);

    if (!server.isPresent()) {
      throw new SharepointRuntimeException(
          request.webContentSoapUrl() + "- content database not found");
    }

    return CSOMParser.getSiteFromContentDatabase(server.get());
  }

  public Optional<String> virtualServer(String webApplication) throws SharePointClientException {
    // The VirtualServer query carries no object id.
    final String payload = SharepointCSOMUtil.getContentSOAPTemplate("VirtualServer", null, true);

    return performSoapRequest(webApplication, payload);
  }

  public Optional<String> contentDatabase(DataBaseSitesRequest request)
      throws SharePointClientException {
    // The ContentDatabase query is scoped by the request's database id, but it is still posted to
    // the web application URL.
    final String payload =
        SharepointCSOMUtil.getContentSOAPTemplate("ContentDatabase", request.contentDatabaseId(), true);

    return performSoapRequest(request.webApplication(), payload);
  }

  public boolean siteHasNoIndex(final String serverUrl) throws SharePointClientException {
    // SharePoint Online is answered without a request, so the result is always false there.
    if (authChecker.isSharepointOnline()) {
      return false;
    }

    final String payload = SharepointCSOMUtil.getContentSOAPTemplate("Site", null, false);

    final Optional<String> content = performSoapRequest(serverUrl, payload);

    // The match is a plain, case-sensitive text search on the raw Site description: NoIndex="True"
    // gives true, while NoIndex="False", noindex="True" or no attribute gives false.
    return content.map(s -> s.contains("NoIndex=\"True\"")).orElse(false);
  }

  private Optional<String> performSoapRequest(String siteUrl, String payload)
      throws SharePointClientException {

    final String url = SharepointCSOMUtil.getContentSOAPUrl(siteUrl);

    try {
      // try-with-resources closes the response after the document has been fully parsed from its
      // stream, so nothing reads the body after the close.
      try (final CloseableHttpResponse response =
          httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withAccept("text/xml")
              .withHeader(
                  "SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
              .withHeaders(
                  sharepointAuthUtil.getAdditionalHeaders(siteUrl))
              .post(new StringEntity(payload, ContentType.TEXT_XML))) {

        final InputStream stream = response.getEntity().getContent();
        final Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
        // Only the text of the first GetContentResult node is returned, as a string of XML that
        // callers search or parse again.
        final String content =
            SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);
        return Optional.of(content);
      }
    } catch (FailsafeException failSafeException) {
      logger.error("Error while processing SoapRequest with siteUrl [{}]", siteUrl, failSafeException);
      throw ExceptionsHandler.handleClientException(failSafeException);
    } catch (IOException | ParserConfigurationException | XPathExpressionException | SAXException exception) {
      logger.error("Error while processing SoapRequest response for siteUrl [{}]", siteUrl, exception);
      throw new SharepointRuntimeException(
          String.format("Error while processing SoapRequest response for siteUrl [%s]", siteUrl),
          exception);
    }
  }
}
