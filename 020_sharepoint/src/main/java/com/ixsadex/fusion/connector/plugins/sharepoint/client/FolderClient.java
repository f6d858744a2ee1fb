/*
 * Looks up a list item's metadata in two steps. First it finds the folder at the given path inside
 * the list, then it fetches the list item that has that folder's id. A folder that is not found
 * yields an empty Optional. A folder that is found but whose item metadata is missing raises a
 * runtime exception that stops the fetch.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.client;

import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharepointRuntimeException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.request.FolderByPathRequest;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Folder;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;

import java.util.Optional;

import javax.inject.Inject;

public class FolderClient {
  private final SPListItemClient itemClient;

  @Inject
  public FolderClient(final SPListItemClient itemClient) {
    this.itemClient = itemClient;
  }

  public Optional<ListItem> getMetadata(
      ListItemPageCrawlInput list, String folderRelativePath) throws SharePointClientException {

    // The path lookup decides between the two outcomes: no folder gives an empty result, while a
    // found folder makes item metadata mandatory.
    final Optional<Folder> parentFolder = getParent(list, folderRelativePath);

    if (parentFolder.isPresent()) {
      final Optional<ListItem> listItem = getParentMetadata(parentFolder.get().id, list);
      if (!listItem.isPresent()) {
        throw new SharepointRuntimeException(
            String.format(
                "Request to get parent folderMetadata for '%s' failed. Fetch cannot continue",
                folderRelativePath));
      } else {
        return listItem;
      }
    }

    return Optional.empty();
  }

  private Optional<Folder> getParent(ListItemPageCrawlInput listPageInput, String folderPath)
      throws SharePointClientException {

    // The site collection URL and web application come from the list's web input, while the web
    // server-relative URL comes from the page input's own web input.
    final FolderByPathRequest request =
        FolderByPathRequest.builder()
            .siteCollectionUrl(listPageInput.listInput().webInput().siteCollectionURL())
            .webServerRelativeUrl(listPageInput.webInput().siteUrl())
            .webApplicationUrl(listPageInput.listInput().webInput().webApplication())
            .listGuid(listPageInput.listInput().listGuid())
            .folderFileDir(folderPath)
            .build();

    return itemClient.getFolderByPath(request);
  }

  private Optional<ListItem> getParentMetadata(
      Long itemId, ListItemPageCrawlInput listPageInput) throws SharePointClientException {

    // The lookup uses the same site collection, web and list as the folder search, so the folder
    // id is resolved within the list it was found in.
    return itemClient.getListItemMetadata(
        listPageInput.listInput().webInput().siteCollectionURL(),
        listPageInput.webInput().siteUrl(),
        listPageInput.listInput().listGuid(),
        itemId.intValue());
  }
}
