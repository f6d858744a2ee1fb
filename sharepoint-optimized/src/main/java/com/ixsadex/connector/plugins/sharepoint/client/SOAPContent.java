/*
 * Calls the SOAP GetContent service of a web application or site and reads the GetContentResult
 * text from the XML reply. Each public query builds a template payload for one object type, such
 * as VirtualServer, ContentDatabase or Site. It then goes through performSoapRequest, which posts
 * it with the SOAPAction header and extracts the result string. The database queries pass that
 * string to CSOMParser, while siteHasNoIndex searches it for a flag.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.client.request.DataBaseRequest;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.ContentDatabaseSite;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.AuthChecker;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.util.CSOMParser;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointXMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.inject.Inject;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Retrieves content through the SOAP GetContent service.
 * The response payload is parsed as XML and the result is extracted with XPath.
 */
@Slf4j
public class SOAPContent {

  private final SharepointHttpClient httpClient;
  private final SharepointAuthUtil sharepointAuthUtil;
  /**
   * Used only to skip the NoIndex check on SharePoint Online.
   */
  private final AuthChecker authChecker;

  @Inject
  public SOAPContent(final SharepointHttpClient httpClient,
                     final SharepointAuthUtil sharepointAuthUtil,
                     final AuthChecker authChecker) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
    this.authChecker = authChecker;
  }

  /**
   * Two steps: fetch the VirtualServer content of the web application, then parse the content
   * database identifiers out of it.
   */
  public Set<String> getVirtualServerDataBases(final DataBaseRequest request) throws SharePointClientException {
    final Optional<String> server = virtualServer(request.webApplication());

    if (!server.isPresent()) {
      throw new SharepointRuntimeException(request.webContentSoapUrl() + "- virtual version not found");
    }

    return CSOMParser.getContentDatabaseFromVirtualServer(server.get());
  }

  /**
   * Fetches one content database by its id and parses the sites listed in it.
   */
  public List<ContentDatabaseSite> getContentDatabaseSites(final DataBaseSitesRequest request) throws SharePointClientException {

    final Optional<String> server = contentDatabase(request);

    if (!server.isPresent()) {
      throw new SharepointRuntimeException(request.webContentSoapUrl() + "- content database not found");
    }

    return CSOMParser.getSiteFromContentDatabase(server.get());
  }

  /**
   * The VirtualServer request takes no object id.
   */
  public Optional<String> virtualServer(final String webApplication) throws SharePointClientException {
    String payload = SharepointCSOMUtil.getContentSOAPTemplate("VirtualServer", null, true);

    return performSoapRequest(webApplication, payload);
  }

  public Optional<String> contentDatabase(DataBaseSitesRequest request) throws SharePointClientException {
    // The content database id from the request selects which database the service describes.
    String payload = SharepointCSOMUtil.getContentSOAPTemplate("ContentDatabase", request.contentDatabaseId(), true);
    return performSoapRequest(request.webApplication(), payload);
  }

  /**
   * Always returns false on SharePoint Online without sending a request.
   */
  public boolean siteHasNoIndex(String serverUrl) throws SharePointClientException {
    // not checked on Sharepoint Online
    if (authChecker.isSharepointOnline()) {
      return false;
    }

    String payload = SharepointCSOMUtil.getContentSOAPTemplate("Site", null, false);
    Optional<String> content = performSoapRequest(serverUrl, payload);
    // This is a plain substring test on the returned content, so only the exact attribute text
    // NoIndex="True" counts as set.
    return content.map(s -> s.contains("NoIndex=\"True\"")).orElse(false);
  }

  /**
   * Transport failures become client exceptions, while unreadable or unparseable response bodies
   * become runtime exceptions.
   */
  private Optional<String> performSoapRequest(final String siteUrl, final String payload) throws SharePointClientException {
    String url = SharepointCSOMUtil.getContentSOAPUrl(siteUrl);

    // try-with-resources closes the HTTP response after the body has been read, on success and on
    // every exception path.
    try (CloseableHttpResponse response = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
            .withAccept("text/xml")
            .withHeader("SOAPAction", "http://schemas.microsoft.com/sharepoint/soap/GetContent")
            .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteUrl))
            .post(new StringEntity(payload, ContentType.TEXT_XML))) {
      InputStream stream = response.getEntity().getContent();

      Document contentResponseDocument = SharepointXMLUtil.loadDocument(new InputSource(stream));
      // The service result is text inside the GetContentResult element, extracted by XPath from
      // the SOAP envelope.
      String content = SharepointXMLUtil.getTextNode("//GetContentResult", contentResponseDocument);

      return Optional.of(content);
    } catch (FailsafeException e) {
      log.error("Error while processing SoapRequest with siteUrl [{}]", siteUrl, e);
      throw ExceptionsHandler.handleClientException(e);

    } catch (IOException | ParserConfigurationException | XPathExpressionException | SAXException e) {
      log.error("Error while processing SoapRequest response for siteUrl [{}]", siteUrl, e);
      throw new SharepointRuntimeException(String.format("Error while processing SoapRequest response for siteUrl [%s]", siteUrl), e);
    }
  }

}
