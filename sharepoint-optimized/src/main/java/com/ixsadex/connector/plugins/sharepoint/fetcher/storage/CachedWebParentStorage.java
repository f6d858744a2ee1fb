/*
 * Returns a web's parent metadata through WebParentCache and calls SPWebClient only when the cache
 * has to load an entry. Loader failures are logged with the site relative URL and rethrown as a
 * SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.WebParentCache;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CachedWebParentStorage {

  private final SPWebClient webClient;
  private final WebParentCache webParentCache;

  @Inject
  public CachedWebParentStorage(SPWebClient webClient, WebParentCache webParentCache) {
    this.webClient = webClient;
    this.webParentCache = webParentCache;
  }

  public Web getWebMetadataParent(String siteCollectionUrl, String parentServerRelativeUrl, String siteRelativeUrl, String webObjectIdentity) throws SharePointClientException {
    try {
      // The key comes from the child's relative URL and object identity, while the loader fetches
      // the parent by parentServerRelativeUrl. A later call with the same key returns the Web
      // stored first, whatever parent URL it passes.
      String key = String.format("%s-%s", siteRelativeUrl, webObjectIdentity);
      return webParentCache.get(key, () -> webClient.getSiteMetadataForSiteUrl(siteCollectionUrl, parentServerRelativeUrl));
    } catch (ExecutionException | UncheckedExecutionException e) {
      log.error("Problem getting web parent for site [{}]", siteRelativeUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
