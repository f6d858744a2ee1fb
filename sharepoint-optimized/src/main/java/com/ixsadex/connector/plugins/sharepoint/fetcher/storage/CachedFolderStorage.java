/*
 * Returns folder metadata through FoldersCache and calls FolderClient only when the cache has to
 * load that folder's entry. Entries are keyed by the folder relative path alone, so the same path
 * requested under two different lists shares one entry. Loader failures are logged and rethrown as
 * a SharePointClientException.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.storage;

import com.google.common.util.concurrent.UncheckedExecutionException;
import com.ixsadex.connector.plugins.sharepoint.client.FolderClient;
import com.ixsadex.connector.plugins.sharepoint.exception.ExceptionsHandler;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.cache.FoldersCache;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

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

  public Optional<ListItem> getMetadata(ListItemPageCrawlInput list, String folderRelativePath) throws SharePointClientException {
    try {
      return foldersCache.get(folderRelativePath, () -> folderClient.getMetadata(list, folderRelativePath));
    } catch (ExecutionException | UncheckedExecutionException e) {
      log.error("Problem getting metadata for folder [{}]", folderRelativePath, e);
      throw ExceptionsHandler.handleClientException(e);
    }
  }
}
