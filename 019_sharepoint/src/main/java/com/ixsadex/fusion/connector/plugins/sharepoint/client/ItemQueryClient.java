/*
 * Resolves a folder path to a SharePoint folder by fetching a JSON search result through
 * JsonResponseWrapper.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointException;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.FolderByPathRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Folder;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.verbose.SearchResultFolder;

import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ItemQueryClient {
    private static final Logger logger = LoggerFactory.getLogger(ItemQueryClient.class);
    private final JsonResponseWrapper client;

    @Inject
    public ItemQueryClient(JsonResponseWrapper client) {
        this.client = client;
    }

    /**
     * Returns the first folder in the results, or empty when the result list is empty.
     * SharepointException from the wrapper propagates to the caller.
     */
    public Optional<Folder> getFolderByPath(FolderByPathRequest request) throws SharepointException {
        logger.debug("Folder by path query [{}]", request.url());

        SearchResultFolder searchResult = client.get(request, SearchResultFolder.class);

        return searchResult.results().stream().findFirst();
    }

}
