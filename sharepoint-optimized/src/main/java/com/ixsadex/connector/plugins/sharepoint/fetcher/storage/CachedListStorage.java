/*
 * Returns list metadata through ListsCache, calling SPListClient only when the cache has to load
 * an entry. Any loader failure is logged with the list GUID and rethrown as a
 * SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.client.SPListClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.ListsCache;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;

import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CachedListStorage {

  private final SPListClient client;
  private final ListsCache listsCache;

  @Inject
  public CachedListStorage(SPListClient client, ListsCache listsCache) {
    this.client = client;
    this.listsCache = listsCache;
  }

  public SPList getListMetadataForGuid(String siteCollectionUrl, String siteUrl, String listGuid) throws SharePointClientException {
    try {
      // The key joins site URL and list GUID with '-', e.g. "/sites/a" and "123" give
      // "/sites/a-123"; siteCollectionUrl is not part of the key.
      String key = String.format("%s-%s", siteUrl, listGuid);
      return listsCache.get(key, () -> client.getListMetadataForGuid(siteCollectionUrl, siteUrl, listGuid));
    } catch (ExecutionException | UncheckedExecutionException e) {
      log.error("Problem getting metadata for list with GUID [{}]", listGuid, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
