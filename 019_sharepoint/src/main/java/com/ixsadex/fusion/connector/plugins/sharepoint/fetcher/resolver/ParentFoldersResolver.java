/*
 * Walks up from a list item's containing folder, collecting each ancestor folder item until it
 * reaches the list root or a lookup finds nothing. Each lookup via FolderStorageMapDb yields a
 * folder whose own FileDirRef becomes the next path, and isRootFolder ends the loop by comparing
 * that path with the list's default view URL.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

@SuppressWarnings("Duplicates")
public class ParentFoldersResolver {

  private final FolderStorageMapDb folderStorageMapDb;

  @Inject
  public ParentFoldersResolver(FolderStorageMapDb folderStorageMapDb) {
    this.folderStorageMapDb = folderStorageMapDb;
  }

  /**
   * Ordered nearest first: for an item in /s/Docs/A/B, it returns folder B, then A, stopping
   * because A's parent /s/Docs is the list root.
   */
  public List<SharepointListItem> getParentFolders(SharepointListItem listItem, SharepointList list) throws SharepointException {
    String folderRelativePath = listItem.getFileDirRef();
    String listRelativeUrl = list.getDefaultViewUrl();
    List<SharepointListItem> response = new ArrayList<>();
    do {
      Optional<SharepointListItem> op = folderStorageMapDb.getMetadata(listItem, list, folderRelativePath);
      // An empty lookup returns what was gathered so far, possibly nothing.
      if (!op.isPresent()) {
        return response;
      }
      SharepointListItem parentFolder = op.get();
      folderRelativePath = parentFolder.getFileDirRef();
      response.add(parentFolder);
    } while (!isRootFolder(listRelativeUrl, folderRelativePath));
    return response;
  }

  private boolean isRootFolder(String listRelativePath, String folderRelativePath) {
    // Stops when the folder path is a whole-segment prefix of the list's default view URL. Example: the view URL
    // "/s/Docs/Forms/AllItems.aspx" with the path "/s/Docs" stops the walk.
    return folderRelativePath == null || (listRelativePath.startsWith(folderRelativePath)
        && (folderRelativePath.endsWith("/") || listRelativePath.length() == folderRelativePath.length()
            || listRelativePath.charAt(folderRelativePath.length()) == '/'));
  }
}
