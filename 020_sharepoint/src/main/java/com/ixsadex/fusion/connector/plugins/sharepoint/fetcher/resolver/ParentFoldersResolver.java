/*
 * Collects the ancestor folders of a list item from the folder cache. It starts at the item's
 * folder path, looks up that folder, moves on to the folder's own parent path, and repeats until
 * it reaches the list root or a lookup finds nothing.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.storage.CachedFolderStorage;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

public class ParentFoldersResolver {

    private final CachedFolderStorage folderStorageMapDb;

    @Inject
    public ParentFoldersResolver(CachedFolderStorage folderStorageMapDb) {
        this.folderStorageMapDb = folderStorageMapDb;
    }

    /**
     * Returns the nearest folder first. Example: an item in "/s/Docs/a/b" with list form URL
     * "/s/Docs/Forms/AllItems.aspx" yields b, then a; a's parent "/s/Docs" is a prefix of the form
     * URL, so the loop stops.
     */
    public List<ListItem> getParentFolders(ListItem listItem, ListItemPageCrawlInput listPageInput) throws SharePointClientException {
        String folderRelativePath = listItem.fileDirRef;
        String listRelativeUrl = listPageInput.defaultDisplayFormUrl();
        List<ListItem> response = new ArrayList<>();
        do {
            Optional<ListItem> op = folderStorageMapDb.getMetadata(listPageInput, folderRelativePath);
            if (!op.isPresent()) {
                // A cache miss ends the walk early and returns the folders found so far, possibly
                // none.
                return response;
            }
            ListItem parentFolder = op.get();
            folderRelativePath = parentFolder.fileDirRef;
            response.add(parentFolder);
        } while (!isRootFolder(listRelativeUrl, folderRelativePath));
        return response;
    }

    private boolean isRootFolder(String listRelativePath, String folderRelativePath) {
        // A folder counts as root when its path is null or the list URL starts with it.
        return folderRelativePath == null || listRelativePath.startsWith(folderRelativePath);
    }
}
