package com.ixsadex.connector.plugins.sharepoint.client;

import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointItemRequestException;
import com.ixsadex.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.request.FolderByPathRequest;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Folder;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Optional;

import javax.inject.Inject;

public class FolderClient {

    private final SPListItemClient itemClient;

    @Inject
    public FolderClient(SPListItemClient itemClient) {
        this.itemClient = itemClient;
    }

    /**
     * @return folder item metadata
     */
    public Optional<ListItem> getMetadata(ListItemPageCrawlInput list, String folderRelativePath)
        throws SharePointClientException {
        var parentFolder = getParent(list, folderRelativePath);
        if (parentFolder.isPresent()) {
            Optional<ListItem> listItem;
            try {
                listItem = getParentMetadata(parentFolder.get().id,list);
            } catch (SharepointItemRequestException e) {
                var failure = new SharepointRuntimeException(parentMetadataFailedText(folderRelativePath));
                // The request error is kept as a suppressed exception, so it still shows in stack
                // traces under the fixed message.
                failure.addSuppressed(e);
                throw failure;
            }

            if (!listItem.isPresent()) {
                throw new SharepointRuntimeException(parentMetadataFailedText(folderRelativePath));
            }
            return listItem;
        }
        return Optional.empty();
    }

    private static String parentMetadataFailedText(String folderRelativePath) {
        return String.format(
            "Request to get parent folderMetadata for '%s' failed. Fetch cannot continue",
            folderRelativePath);
    }

    /**
     * Fetch the folder for the given folder path
     *
     * @param folderPath path of current folder
     * @return {@link Folder} object
     * @throws SharePointClientException if there is an error during request
     */
    private Optional<Folder> getParent(ListItemPageCrawlInput listPageInput, String folderPath)
        throws SharePointClientException {

        // The web server relative URL comes from the page input's web input. The site collection,
        // web application and list GUID come from the list input.
        FolderByPathRequest request = FolderByPathRequest.builder()
            .siteCollectionUrl(listPageInput.listInput().webInput().siteCollectionURL())
            .webServerRelativeUrl(listPageInput.webInput().siteUrl())
            .webApplicationUrl(listPageInput.listInput().webInput().webApplication())
            .listGuid(listPageInput.listInput().listGuid())
            .folderFileDir(folderPath)
            .build();
        return itemClient.getFolderByPath(request);
    }


    /**
     * Fetch the metadata of the {@link Folder} with specified Id
     *
     * @param itemId Id of {@link Folder} to fetch
     * @return {@link ListItem} metadata of {@link Folder} if found
     * @throws SharepointItemRequestException if an error occurs requesting metadata
     */
    private Optional<ListItem> getParentMetadata(Long itemId, ListItemPageCrawlInput listPageInput)
        throws SharepointItemRequestException {

        // The metadata call takes an Integer id, so the folder's Long id is narrowed with
        // intValue.
        return itemClient.getListItemMetadata(listPageInput.listInput().webInput().siteCollectionURL(),
            listPageInput.webInput().siteUrl(),
            listPageInput.listInput().listGuid(),
            Integer.valueOf(itemId.intValue()));
    }

}
