/*
 * Empties the six fetcher caches for folders, lists, web parents, webs, terms and content types
 * when closed. Cached entries from one use are therefore not served afterwards. The caches are
 * injected, the same types the storage classes in this package read through.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage;

import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.ContentTypeCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.FoldersCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.ListsCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.TermsCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.WebParentCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.WebsCache;

import java.io.Closeable;

import javax.inject.Inject;

public class CacheCloseableManager implements Closeable {

  private final FoldersCache foldersCache;
  private final ListsCache listsCache;
  private final WebParentCache webParentCache;
  private final WebsCache websCache;
  private final TermsCache termsCache;
  private final ContentTypeCache contentTypeCache;

  @Inject
  public CacheCloseableManager(FoldersCache foldersCache,
                               ListsCache listsCache,
                               WebParentCache webParentCache,
                               WebsCache websCache,
                               TermsCache termsCache,
                               ContentTypeCache contentTypeCache) {
    this.foldersCache = foldersCache;
    this.listsCache = listsCache;
    this.webParentCache = webParentCache;
    this.websCache = websCache;
    this.termsCache = termsCache;
    this.contentTypeCache = contentTypeCache;
  }

  /**
   * Only invalidates entries. The cache objects stay usable, and later lookups load again through
   * their loaders. Declares no IOException, so callers need no catch.
   */
  @Override
  public void close() {
    foldersCache.invalidateAll();
    listsCache.invalidateAll();
    webParentCache.invalidateAll();
    websCache.invalidateAll();
    termsCache.invalidateAll();
    contentTypeCache.invalidateAll();
  }
}
