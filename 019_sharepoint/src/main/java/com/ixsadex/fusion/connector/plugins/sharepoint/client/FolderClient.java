/*
 * Finds the list item metadata of a SharePoint folder from its path. getMetadata first resolves
 * the folder through ItemQueryClient, then looks up that folder's list item by its numeric id
 * through SharepointClient. The folder lookup combines the site, web and web application URLs of
 * the input item with the list's GUID.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.FolderByPathRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Folder;

import java.util.Optional;

import javax.inject.Inject;

public class FolderClient {
    private final ItemQueryClient itemQueryClient;
    private final SharepointClient sharepointClient;

    @Inject
    public FolderClient(SharepointClient sharepointClient, ItemQueryClient itemQueryClient) {
        this.sharepointClient = sharepointClient;
        this.itemQueryClient = itemQueryClient;
    }

    /**
     * Returns empty when no folder matches the path. When a folder is found but its list item
     * metadata cannot be fetched, it throws SharepointRuntimeException, which stops the fetch.
     */
    public Optional<SharepointListItem> getMetadata(SharepointListItem input, SharepointList list, String folderRelativePath) throws SharepointException {
        Optional<Folder> parentFolder = getParent(input, list, folderRelativePath);

        if (parentFolder.isPresent()) {
            Optional<SharepointListItem> listItem = getParentMetadata(parentFolder.get().id, list);
            if (listItem.isEmpty()) {
                throw new SharepointRuntimeException(String.format("Request to get parent folderMetadata for '%s' failed. Fetch cannot continue", folderRelativePath));
            } else {
                return listItem;
            }
        }
        return Optional.empty();
    }

    /**
     * Builds a FolderByPathRequest from the input item's URLs and the list GUID; the web server
     * relative URL is taken from getSiteUrl.
     */
    private Optional<Folder> getParent(SharepointListItem input, SharepointList list, String folderPath) throws SharepointException {
        FolderByPathRequest request = FolderByPathRequest.builder()
                .siteCollectionUrl(input.getSiteCollectionUrl())
                .webServerRelativeUrl(input.getSiteUrl())
                .webApplicationUrl(input.getWebApplicationUrl())
                .listGuid(list.getGuid())
                .folderFileDir(folderPath)
                .build();


        return itemQueryClient.getFolderByPath(request);
    }

    /**
     * Queries with the list's own site collection URL, site URL, display form URL and object
     * identity, and passes the folder id as an int.
     */
    private Optional<SharepointListItem> getParentMetadata(Long itemId, SharepointList list) {

        return sharepointClient.getListItemMetadata(list.getSiteCollectionUrl(), list.getSiteUrl(), list.getDefaultDisplayFormUrl(), list.getObjectIdentity(), itemId.intValue());
    }
}
