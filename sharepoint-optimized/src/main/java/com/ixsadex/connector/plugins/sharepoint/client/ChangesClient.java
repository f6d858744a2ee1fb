/*
 * Fetches the changes of a site collection since a given change token by posting a CSOM
 * ProcessQuery XML payload. getChanges builds the payload from the token and the configured row
 * limit, then hands it to processQueryGetChanges. That method obtains a fresh form digest, sends
 * the POST with the auth headers and cookies, and scans the returned JSON list for the first
 * object of the requested type. The matching map is then converted into a ChangeCollection.
 */
package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.processors.changes.ChangeCollection;
import com.ixsadex.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointCSOMUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

/**
 * Queries the changes of a site collection starting at a given change token
 * through a CSOM ProcessQuery request.
 */
@Slf4j
public class ChangesClient {

  /**
   * Injected collaborators, kept for the life of the client: HTTP transport, connector settings,
   * form digest source and the auth headers and cookies.
   */
  private final SharepointHttpClient httpClient;
  private final SharepointConfig config;
  private final DigestValueProvider digestValueProvider;
  private final SharepointAuthUtil sharepointAuthUtil;

  @Inject
  public ChangesClient(final SharepointHttpClient httpClient,
                       final SharepointConfig config,
                       final DigestValueProvider digestValueProvider,
                       final SharepointAuthUtil sharepointAuthUtil) {
    this.httpClient = httpClient;
    this.config = config;
    this.digestValueProvider = digestValueProvider;
    this.sharepointAuthUtil = sharepointAuthUtil;
  }

  /**
   * The row limit from configuration caps how many changes one call returns, so a caller pages by
   * passing the token of the last change back in. If no "SP.ChangeCollection" row comes back, the
   * empty map is converted instead of a populated result.
   */
  public ChangeCollection getChanges(final String siteCollectionUrl,
                                     final String changeToken) throws SharePointClientException {

    // Optional.of throws NullPointerException on a null token, so a null token fails here before
    // any request is sent.
    final var nextChangeToken = Optional.of(changeToken);

    final String payload =
            SharepointCSOMUtil.getProcessQueryGetSiteCollectionChanges(
                    nextChangeToken.get(),
                    config.properties().changeApiQueryRowLimit());

    Map<String, Object> response =
            processQueryGetChanges(
                    siteCollectionUrl,
                    payload,
                    "SP.ChangeCollection");

    return JsonSpResponse.convertValue(response, ChangeCollection.class);
  }

  private Map<String, Object> processQueryGetChanges(final String siteCollectionUrl,
                                                     final String payload,
                                                     final String type) throws SharePointClientException {

    // The ProcessQuery endpoint is derived from the site collection URL, and the digest below
    // comes from the same site collection.
    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);

    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);

    try {
      // The CSOM body is XML, so it is sent as text/xml even though the response is read as JSON.
      final StringEntity entity =
              new StringEntity(payload, ContentType.TEXT_XML);
      // The response is a heterogeneous JSON array, typed raw so that both map and non-map rows
      // can be skipped over.
      List responseList = httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      for (Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {

          final Map<String, Object> possibleResponseContents = (Map<String, Object>) nextResponseRow;

          // Error checking runs on every map row up to and including the match, so an error row
          // that comes before the result is reached first.
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          // Calling equals on the constant type keeps rows that lack "_ObjectType_" from throwing;
          // the first row whose type matches wins.
          if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
            return possibleResponseContents;
          }
        }
      }

    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetChanges with url [{}]", siteCollectionUrl, e);
      // Transport failures wrapped by Failsafe are logged with the site collection URL and
      // rethrown as the connector's client exception.
      throw ExceptionsHandler.handleClientException(e);
    }

    // Reached when the list holds no row of the requested type, including an empty list.
    return Collections.emptyMap();
  }
}
