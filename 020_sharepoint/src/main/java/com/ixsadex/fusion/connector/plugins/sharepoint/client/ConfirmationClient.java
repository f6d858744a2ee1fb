/*
 * Checks that a site root answers an authenticated CSOM site-collection query, and keeps only the
 * HTTP status of the reply. Neither Failsafe failures nor SharePointClientException are thrown to
 * the caller. Each is turned into a ConfirmationResponse with a status and message, so callers
 * test isOk instead of catching. Unlike the other clients shown, this request sends no cookies,
 * only the digest and additional headers.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@Slf4j
public class ConfirmationClient {
  private final SharepointHttpClient httpClient;
  private final SharepointAuthUtil sharepointAuthUtil;
  private final DigestValueProvider digestValueProvider;

  @Inject
  public ConfirmationClient(
      SharepointHttpClient httpClient, SharepointAuthUtil sharepointAuthUtil,DigestValueProvider digestValueProvider) {
    this.httpClient = httpClient;
    this.sharepointAuthUtil = sharepointAuthUtil;
    this.digestValueProvider = digestValueProvider;
  }

  /**
   * The digest lookup runs inside the try, so a SharePointClientException it raises also ends up
   * as a ConfirmationResponse.
   */
  public ConfirmationResponse confirmationRequest(String siteRootUrl) {
    try {
      final String url = SharepointCSOMUtil.processQueryRestUrl(siteRootUrl);
      final String payload = SharepointCSOMUtil.getProcessQueryGetSiteCollection(false);
      final CloseableHttpResponse response =
          httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withHeader("Accept", "text/xml")
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValueProvider.getUpdatedFormDigestInformation(siteRootUrl))
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteRootUrl))
              .post(new StringEntity(payload, ContentType.TEXT_XML));

      // The status is read first and the response is closed in finally, so the connection is
      // released even if building the result throws.
      try {
        return new ConfirmationResponse(response.getStatusLine().getStatusCode());
      } finally {
        HttpClientUtils.closeQuietly(response);
      }
    } catch (FailsafeException failSafeException) {
      final SharePointClientException exception = ExceptionsHandler.handleClientException(failSafeException);
      // The status comes from the mapped client exception, but the message is taken from the raw
      // Failsafe exception.
      return new ConfirmationResponse(exception.getStatusCode(), failSafeException.getMessage());
    } catch (SharePointClientException e) {
      return new ConfirmationResponse(e.getStatusCode(), e.getMessage());
    }
  }
}
