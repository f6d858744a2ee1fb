/*
 * Returns web metadata looked up by web GUID through WebsCache and calls SPWebClient only when the
 * cache has to load an entry. Loader failures are logged with the site collection and GUID and
 * rethrown as a SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.WebsCache;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CachedWebStorage {

  private final SPWebClient webClient;
  private final WebsCache websCache;

  @Inject
  public CachedWebStorage(SPWebClient webClient, WebsCache websCache) {
    this.webClient = webClient;
    this.websCache = websCache;
  }

  public Web getWebMetadataForWebGuid(String siteCollectionUrl, String webGuid) throws SharePointClientException {
    try {
      // The key pairs site collection URL and web GUID, e.g. "/sites/a" and "42" give
      // "/sites/a-42", so equal GUIDs in different collections stay apart.
      String key = String.format("%s-%s", siteCollectionUrl, webGuid);
      return websCache.get(key, () -> webClient.getSiteMetadataForSiteGuid(siteCollectionUrl, webGuid));
    } catch (ExecutionException | UncheckedExecutionException e) {
      log.error("Problem getting metadata from {} for site [{}]", siteCollectionUrl, webGuid, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
