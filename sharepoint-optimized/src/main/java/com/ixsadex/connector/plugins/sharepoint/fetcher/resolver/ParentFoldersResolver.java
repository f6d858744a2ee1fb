package com.ixsadex.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.storage.CachedFolderStorage;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

/**
 * Walks an item's ancestor folders through the cached folder storage, one lookup per level.
 */
public class ParentFoldersResolver {
  private final CachedFolderStorage folderStorageMapDb;

  @Inject
  public ParentFoldersResolver(CachedFolderStorage folderStorageMapDb) {
    this.folderStorageMapDb = folderStorageMapDb;
  }

  /**
   * The stored parent folders of {@code listItem} up to the list root, closest first (the item's own
   * parent folder is the head of the list). The walk stops at the first folder that is not stored and
   * returns the folders found so far (possibly empty, not null); callers that need to know whether the
   * chain is complete use {@link #walk} and {@link ParentChain#cutShort()} instead.
   */
  public List<ListItem> getParentFolders(ListItem listItem, ListItemPageCrawlInput listPageInput)
      throws SharePointClientException {
    return walk(listItem, listPageInput).folders();
  }

  public ParentChain walk(ListItem listItem, ListItemPageCrawlInput listPageInput)
      throws SharePointClientException {
    // The walk starts from the item's own fileDirRef, which is the path of its parent folder.
    String folderRelativePath = listItem.fileDirRef;
    String listRootPath = listPageInput.listRelativePath();
    List<ListItem> response = new ArrayList<>();

    String previousPath;
    do {
      Optional<ListItem> op = folderStorageMapDb.getMetadata(listPageInput, folderRelativePath);
      if (op.isEmpty()) {
        // Only a list with a known root folder can have a parent that is "not yet stored"; otherwise
        // the chain is treated as complete.
        return hasRoot(listRootPath) ? new ParentChain(response, folderRelativePath) : new ParentChain(response, null);
      }
      ListItem parentFolder = op.get();

      // Remember the child path before moving up, so the check below compares child and parent.
      previousPath = folderRelativePath;
      folderRelativePath = parentFolder.fileDirRef;
      response.add(parentFolder);

      // Lengths are compared after normalizing, so escapes cannot make a parent look longer. E.g.
      // child "/sites/a/docs/f" (15) to parent "/sites/a/docs" (13) continues.
      if ((folderRelativePath != null && previousPath != null &&
              ListRootPath.normalize(folderRelativePath).length() >= ListRootPath.normalize(previousPath).length()) ||
              isRootFolder(listRootPath, folderRelativePath)) {
        // Stop when the parent path is not shorter than the previous one (so the walk cannot loop
        // forever, e.g. when the root path is unknown) or when the list root has been reached.
        break;
      }
    } while (true);

    return new ParentChain(response, null);
  }

  private static boolean hasRoot(String listRootPath) {
    return listRootPath != null && !listRootPath.trim().isEmpty();
  }

  private boolean isRootFolder(String listRootPath, String folderRelativePath) {
    // A folder with no fileDirRef has nowhere further to go, so it ends the walk as the root.
    if (folderRelativePath == null) return true;
    return ListRootPath.isRoot(folderRelativePath, listRootPath);
  }

}
