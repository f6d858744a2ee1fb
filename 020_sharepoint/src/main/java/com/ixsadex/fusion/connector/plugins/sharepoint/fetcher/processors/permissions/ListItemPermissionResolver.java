/*
 * Decides where one list item takes its permissions from and, when the item has its own
 * assignments, emits its ACL node. An item with unique assignments becomes its own source: its
 * role assignments are fetched through ACLsClient and passed to AclDocumentEmitter. An item
 * directly in the list root uses the source already resolved for its list page. An item inside a
 * folder uses the first parent folder from ParentFoldersResolver that has unique assignments, or
 * else the page's source.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.resolver.ParentFoldersResolver;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListItemPermissionResolver {

  private static final Logger logger = LoggerFactory.getLogger(ListItemPermissionResolver.class);

  private final ACLsClient acLsClient;
  private final AclDocumentEmitter permissionEmitter;
  private final ParentFoldersResolver parentFoldersResolver;

  @Inject
  public ListItemPermissionResolver(
      ACLsClient acLsClient,
      AclDocumentEmitter permissionEmitter,
      ParentFoldersResolver parentFoldersResolver) {
    this.acLsClient = acLsClient;
    this.permissionEmitter = permissionEmitter;
    this.parentFoldersResolver = parentFoldersResolver;
  }

  public PermissionsObject emitAngGetRoleAssignments(
      TypedEmitter ctx, ListItemPageCrawlInput listPage, ListItem listItem)
      throws SharePointClientException {

    // A null flag counts as not unique.
    if (Boolean.TRUE.equals(listItem.hasUniqueRoleAssignments())) {

      // The item's identity is derived from the list's object identity, so the node id depends on
      // both the item and its list.
      PermissionsObject permissionsObject =
          PermissionsObject.builder()
              .type(SharepointObjectType.LIST_ITEM)
              .url(listItem.getFileRef())
              .inheritsRolesFrom(listItem.listItemGuid(listPage.listInput().objectIdentity()))
              .relativeUrl(listItem.getFileRef())
              .build();

      List<SharepointRoleAssignment> roleAssignments =
          getRoleAssignments(listPage, listItem);

      // The assignments are fetched before emission, so a client exception propagates and nothing
      // is emitted for the item.
      permissionEmitter.emitAclDocument(
          ctx,
          listPage.webInput().siteCollectionObjectIdentity(),
          roleAssignments,
          permissionsObject);
      return permissionsObject;

    } else {
      // Root items skip the folder lookup, which avoids a call to ParentFoldersResolver.
      if (!isWithinFolder(listPage, listItem)) {
        return PermissionsObject.builder()
            .type(SharepointObjectType.LIST_ITEM)
            .url(listItem.getFileRef())
            .inheritsRolesFrom(listPage.inheritsRolesFrom())
            .relativeUrl(listPage.inheritsRolesFromUrl())
            .build();
      } else {
        return resolveFolderRoleAssignments(listItem, listPage);
      }
    }
  }

  private List<SharepointRoleAssignment> getRoleAssignments(
      ListItemPageCrawlInput input, ListItem listItem) throws SharePointClientException {
    // The item's object identity must carry an id that is a String; the cast and get() fail
    // otherwise.
    return acLsClient.getRoleAssignments(input.webInput().siteUrl(), (String) listItem.objectIdentity().id().get());
  }

  // Items directly in the list root share the directory of the default view.
  private boolean isWithinFolder(ListItemPageCrawlInput listPageInput, ListItem listItem) {
    // The character check stops a sibling with a longer name from matching: view
    // "/Lists/Tasks/AllItems.aspx" starts with dirRef "/Lists/T", but the next character is 'a',
    // so the item counts as within a folder, while dirRef "/Lists/Tasks" is followed by "/" and is
    // treated as root.
    String viewUrl = listPageInput.defaultViewUrl();
    String dirRef = listItem.fileDirRef;
    return !(viewUrl.startsWith(dirRef)
        && (dirRef.endsWith("/") || viewUrl.startsWith("/", dirRef.length())));
  }

  private PermissionsObject resolveFolderRoleAssignments(
      ListItem listItem, ListItemPageCrawlInput listPage) throws SharePointClientException {
    // Takes the first matching folder in the order the resolver returns them; no further folders
    // are checked after that.
    Optional<ListItem> optionalFolderItem =
        parentFoldersResolver.getParentFolders(listItem, listPage).stream()
            .filter(ListItem::hasUniqueRoleAssignments)
            .findFirst();

    if (optionalFolderItem.isEmpty()) {
      return PermissionsObject.builder()
          .type(SharepointObjectType.LIST_ITEM)
          .url(listItem.getFileRef())
          .inheritsRolesFrom(listPage.inheritsRolesFrom())
          .relativeUrl(listPage.inheritsRolesFromUrl())
          .build();

    } else {
      ListItem folderItem = optionalFolderItem.get();
      // url stays the item's own path while relativeUrl and the identity point to the folder whose
      // permissions apply.
      return PermissionsObject.builder()
          .type(SharepointObjectType.LIST_ITEM)
          .url(listItem.getFileRef())
          .inheritsRolesFrom(folderItem.listItemGuid(listPage.listInput().objectIdentity()))
          .relativeUrl(folderItem.getFileRef())
          .build();
    }
  }
}
