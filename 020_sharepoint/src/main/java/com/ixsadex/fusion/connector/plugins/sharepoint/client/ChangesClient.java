/*
 * Reads a site collection's change log through the CSOM ProcessQuery endpoint and maps it to a
 * ChangeCollection. getChanges builds an XML payload from the caller's change token and the
 * configured row limit. processQueryGetChanges posts that payload with a freshly requested form
 * digest, auth headers and cookies. It then scans the returned JSON array for the row whose
 * _ObjectType_ is SP.ChangeCollection. Failsafe failures are logged and rethrown as a client
 * exception.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.changes.ChangeCollection;
import com.ixsadex.fusion.connector.plugins.sharepoint.http.SharepointHttpClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.provider.DigestValueProvider;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.JsonSpResponse;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointCSOMUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import net.jodah.failsafe.FailsafeException;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

@Slf4j
public class ChangesClient {
  private final SharepointHttpClient httpClient;
  private final SharepointConfig config;
  private final DigestValueProvider digestValueProvider;
  private final SharepointAuthUtil sharepointAuthUtil;

  @Inject
  public ChangesClient(
      SharepointHttpClient httpClient, SharepointConfig config,
      DigestValueProvider digestValueProvider, SharepointAuthUtil sharepointAuthUtil) {

    this.httpClient = httpClient;
    this.config = config;
    this.digestValueProvider = digestValueProvider;
    this.sharepointAuthUtil = sharepointAuthUtil;
  }

  public ChangeCollection getChanges(String siteCollectionUrl, String changeToken)
      throws SharePointClientException {

    // Optional.of throws NullPointerException on a null token, so a missing token fails here,
    // before any payload or request is made.
    final Optional<String> nextChangeToken = Optional.of(changeToken);
    final String payload =
        SharepointCSOMUtil.getProcessQueryGetSiteCollectionChanges(
            nextChangeToken.get(), config.properties().changeApiQueryRowLimit());

    final Map<String, Object> response =
        processQueryGetChanges(siteCollectionUrl, payload, "SP.ChangeCollection");
    // When no row matched, processQueryGetChanges returns an empty map, and that empty map is
    // converted too.
    return JsonSpResponse.convertValue(response, ChangeCollection.class);
  }

  private Map<String, Object> processQueryGetChanges(
      final String siteCollectionUrl, final String payload, final String type)
      throws SharePointClientException {

    final String url = SharepointCSOMUtil.processQueryRestUrl(siteCollectionUrl);
    // A new digest is fetched on every call before posting, because ProcessQuery POSTs require a
    // current X-RequestDigest value.
    final String digestValue = digestValueProvider.getUpdatedFormDigestInformation(siteCollectionUrl);

    try {
      final StringEntity entity = new StringEntity(payload, ContentType.TEXT_XML);
      // The reply is a raw JSON array whose rows may be maps or other values, so each row is
      // type-checked before it is cast.
      final List responseList =
          httpClient
              .request(url, sharepointAuthUtil.isClearCookiesEachHttpCall())
              .withHeader("X-RequestForceAuthentication", "true")
              .withHeader("X-RequestDigest", digestValue)
              .withHeaders(sharepointAuthUtil.getAdditionalHeaders(siteCollectionUrl))
              .withCookies(sharepointAuthUtil.getCookies(siteCollectionUrl))
              .post(entity, List.class);

      // Return the first response row whose object type matches the requested one
      for (final Object nextResponseRow : responseList) {
        if (nextResponseRow instanceof Map) {
          final Map<String, Object> possibleResponseContents = (Map<String, Object>) nextResponseRow;
          // Every map row is checked for errors before its type is compared, so an error row
          // placed ahead of the change collection still stops the scan.
          SharepointCSOMUtil.handleErrorsIfPresent(possibleResponseContents, url);

          if (type.equals(possibleResponseContents.get("_ObjectType_"))) {
            return possibleResponseContents;
          }
        }
      }
    } catch (FailsafeException e) {
      log.error("Error while processing processQueryGetChanges with url [{}]", siteCollectionUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }

    // Reached when no row carries the requested type; callers receive an empty map, not null.
    return Collections.emptyMap();
  }
}
