/*
 * Returns a folder's metadata through FoldersCache, asking FolderClient only when the cache has
 * nothing for the folder path. Failures from the loader arrive wrapped by the cache; they are
 * logged, then turned into a SharePointClientException by ExceptionsHandler.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FolderClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.cache.FoldersCache;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Optional;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CachedFolderStorage {
  private final FolderClient folderClient;
  private final FoldersCache foldersCache;

  @Inject
  public CachedFolderStorage(FolderClient folderClient, FoldersCache foldersCache) {
    this.folderClient = folderClient;
    this.foldersCache = foldersCache;
  }

  /**
   * The key is folderRelativePath alone, and the list argument reaches only the client call, so
   * the same path under two lists shares one entry. The cached value is the Optional itself, so an
   * empty result is kept like any other.
   */
  public Optional<ListItem> getMetadata(
      ListItemPageCrawlInput list,
      String folderRelativePath) throws SharePointClientException {
    try {
      return foldersCache.get(folderRelativePath, () -> folderClient.getMetadata(list, folderRelativePath));
    } catch (ExecutionException | UncheckedExecutionException e) {
      logger.error("Problem getting metadata for folder [{}]", folderRelativePath, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
