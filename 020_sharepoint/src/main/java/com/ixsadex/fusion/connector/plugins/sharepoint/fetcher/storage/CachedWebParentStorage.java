/*
 * Caches a parent web's metadata, which SPWebClient fetches by the parent's server-relative URL.
 * The key comes from the child site and object identity instead, and failures are logged and
 * converted through ExceptionsHandler.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.SPWebClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.WebParentCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;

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

  public Web getWebMetadataParent(
      String siteCollectionUrl,
      String parentServerRelativeUrl,
      String siteRelativeUrl,
      String webObjectIdentity) throws SharePointClientException {
    try {
      // The key uses siteRelativeUrl and webObjectIdentity, while the loader fetches by
      // parentServerRelativeUrl. Callers must therefore pass a site and identity that stay tied to
      // one parent; for example sub/a with identity 7 gives sub/a-7.
      String key = String.format("%s-%s", siteRelativeUrl, webObjectIdentity);
      return webParentCache.get(
          key,
          () -> webClient.getSiteMetadataForSiteUrl(siteCollectionUrl, parentServerRelativeUrl));
    } catch (ExecutionException | UncheckedExecutionException e) {
      logger.error("Problem getting web parent for site [{}]", siteRelativeUrl, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
