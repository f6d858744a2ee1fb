/*
 * Holds the six caches used by the storage classes so that one close call empties all of them.
 * close calls invalidateAll on each cache in turn and releases nothing else, so it drops cached
 * folders, lists, webs, web parents, taxonomy terms and content types together. Lookups made after
 * close have to load their data again through the storage classes' loaders.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage;

import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.ContentTypeCache;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.FoldersCache;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.ListsCache;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.TermsCache;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.WebParentCache;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.WebsCache;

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
  public CacheCloseableManager(final FoldersCache foldersCache, final ListsCache listsCache,
                               final WebParentCache webParentCache, final WebsCache websCache, TermsCache termsCache, ContentTypeCache contentTypeCache) {
    this.foldersCache = foldersCache;
    this.listsCache = listsCache;
    this.webParentCache = webParentCache;
    this.websCache = websCache;
    this.termsCache = termsCache;
    this.contentTypeCache = contentTypeCache;
  }

  /**
   * This close declares no checked exception, narrowing the IOException of Closeable, so callers,
   * including try-with-resources blocks, need no catch for it.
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
