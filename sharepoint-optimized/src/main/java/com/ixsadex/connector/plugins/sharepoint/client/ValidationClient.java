package com.ixsadex.connector.plugins.sharepoint.client;

import com.jayway.jsonpath.DocumentContext;
import com.jayway.jsonpath.JsonPath;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.request.SiteCollectionsPageRequest;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for sending validation HTTP request.
 */
public class ValidationClient {

  /**
   * Shared by all instances; used only to log an IOException from the digest request before
   * rethrowing it.
   */
  private static final Logger logger = LoggerFactory.getLogger(ValidationClient.class);

  private final SharepointHttpClient httpClient;

  private final SharepointAuthUtil sharepointAuthUtil;

  public ValidationClient(SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
  }

  /**
   * Validates access to a site using a csom (client-side-object-model) ProcessQuery request.
   *
   * @param siteCollectionUrl        URL to site collection whose content we're validating.
   * @param relativeUrl              relative URL of the site to check; ignored if shorter than 2 characters
   * @return response of the ProcessQuery request
   * @throws Exception some general failure has occurred
   */
  public CloseableHttpResponse processSiteValidation(String siteCollectionUrl, String relativeUrl)
      throws Exception {

    String payload = SharepointCSOMUtil.getProcessQueryGetSiteByUrl(false);

    // A relativeUrl under 2 characters, such as "" or "/", is dropped and the request targets the
    // web application URL alone; "/sites/a" is appended as is. A null relativeUrl throws
    // NullPointerException.
    String siteUrl = SharepointUtil.getWebApplicationUrl(siteCollectionUrl) + (relativeUrl.length() < 2 ? "" : relativeUrl);

    String url = SharepointCSOMUtil.processQueryRestUrl(siteUrl);

    StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
    // The digest comes from the site collection URL, not siteUrl, and must be fetched before the
    // POST because it fills the X-RequestDigest header. Each call makes a fresh contextinfo
    // request.
    String digestValue = getUpdatedFormDigestInformation(siteCollectionUrl);
    Map<String, Object> additionalHeaders = sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl);

    // The response is returned unread; the caller decides success and owns closing it.
    return httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
        .withHeader("Accept", "text/xml")
        .withHeader("X-RequestForceAuthentication", "true")
        .withHeader("X-RequestDigest", digestValue)
        .withHeaders(additionalHeaders)
        .post(entity);
  }

  /**
   * Simple method to attempt to search the root web application and get results for verification.
   * Only the first page of the request is fetched.
   *
   * @param webApplicationUrl          web application URL
   * @param siteCollectionsPageRequest request that is used for verification
   * @throws SharePointClientException when the request fails
   */
  public void processOAuthAllSitesValidation(String webApplicationUrl, SiteCollectionsPageRequest siteCollectionsPageRequest)
      throws SharePointClientException {
    // Forces startRow 0 so only the first page is requested, whatever position the passed request
    // holds. The passed request itself is left unchanged.
    SiteCollectionsPageRequest requestFirstPage = siteCollectionsPageRequest.toBuilder().startRow(0).build();
    String url = requestFirstPage.url();
    // The body is discarded; the call only has to complete without throwing
    // SharePointClientException.
    httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
        .withHeader("Accept", "application/json; odata=verbose")
        .withHeaders(sharepointAuthUtil.getAdditionalHeaders(webApplicationUrl))
        .getAsString();
  }

  /**
   * Get the form digest from the contextinfo endpoint. When doing a sharepoint connection using csom, the digest is
   * required on the request.
   *
   * @param siteCollectionUrl a site collection to use for authenticating.
   * @return the digest value that is valid
   * @throws Exception when there is a problem with the auth request.
   */
  private String getUpdatedFormDigestInformation(String siteCollectionUrl) throws Exception {
    String url = SharepointCSOMUtil.urlToContextInfo(siteCollectionUrl);

    try {
      // POST with no body. The result is read only through getDigestValue.
      CloseableHttpResponse response = httpClient.request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
          .withHeader("Accept", "text/xml")
          .withHeader("Accept", "application/json; odata=verbose")
          .withHeader("Content-Type", "application/json;odata=verbose")
          .withHeader("X-RequestForceAuthentication", "true")
          .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
          .post(null);

      return getDigestValue(response);

    } catch (IOException e) {
      // Logs the URL with the cause, then rethrows the same exception. Other exception types
      // propagate without this log.
      logger.error("Error while processing getUpdatedFormDigestInformation with site collection URL [{}]", siteCollectionUrl, e);
      throw e;
    }

  }

  /**
   * Extract the digest.
   *
   * @param httpResponse json response from contextinfo
   * @return the digest value to use.
   * @throws Exception when the response cannot be read
   */
  private String getDigestValue(CloseableHttpResponse httpResponse) throws Exception {

    try (InputStream is = httpResponse.getEntity().getContent()) {

      String json = IOUtils.toString(is, StandardCharsets.UTF_8);
      DocumentContext jsonPathParser = JsonPath.parse(json);
      // The deep scan collects FormDigestValue at any depth into a list. An empty list makes
      // get(0) throw IndexOutOfBoundsException, and a null value makes trim() throw
      // NullPointerException.
      List<String> formDigestValueList = jsonPathParser.read("$..FormDigestValue");

      String digestValue = formDigestValueList.get(0);

      // Surrounding whitespace is removed before the value is used as a header.
      return digestValue.trim();
    }
  }

}
