/*
 * Looks up a folder's list item by its relative path, using the JSON held in SharepointMapdb's
 * folders map when present and asking FolderClient otherwise.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.FolderClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointMapdb;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;

import java.util.Optional;

import javax.inject.Inject;

@SuppressWarnings("Duplicates")
public class FolderStorageMapDb {

  private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

  private final FolderClient folderClient;
  private final SharepointMapdb sharepointMapdb;

  @Inject
  public FolderStorageMapDb(FolderClient folderClient, SharepointMapdb sharepointMapdb) {
    this.folderClient = folderClient;
    this.sharepointMapdb = sharepointMapdb;
  }

  public Optional<SharepointListItem> getMetadata(SharepointListItem listItem, SharepointList list, String folderRelativePath) throws SharepointException {
    // The folders map holds each folder's SharepointListItem as JSON, keyed by relative path; null
    // means no stored entry.
    String listItemJson = sharepointMapdb.getFolders().get(folderRelativePath);
    if (listItemJson == null) {
      // The client's Optional is returned unchanged; ParentFoldersResolver treats an empty one as
      // the end of the walk.
      return folderClient.getMetadata(listItem, list, folderRelativePath);
    }
    // A stored entry is always present and is parsed anew on each call.
    return Optional.of(
        GSON.fromJson(listItemJson, SharepointListItem.class)
    );
  }
}
