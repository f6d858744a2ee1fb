/*
 * Works out which object a list item takes its permissions from, and emits the item's
 * access-control document when it has unique role assignments. The public method checks the item
 * itself first. For items below the list root it then checks the parent folders supplied by
 * ParentFoldersResolver, and otherwise falls back to the inheritance source carried by the list
 * page input. Only the first case calls ACLsClient and AclDocumentEmitter. The others just return
 * a PermissionsObject pointing at the folder or page source, whose aclPermission() then names that
 * source's document.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ListRootPath;
import com.ixsadex.connector.plugins.sharepoint.fetcher.resolver.ParentFoldersResolver;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageCrawlInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ListItem;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListItemPermissionResolver {
    private final ACLsClient acLsClient;
    private final AclDocumentEmitter permissionEmitter;
    private final ParentFoldersResolver parentFoldersResolver;

    @Inject
    public ListItemPermissionResolver(
            final ACLsClient acLsClient,
            final AclDocumentEmitter permissionEmitter,
            final ParentFoldersResolver parentFoldersResolver
    ) {
        this.acLsClient = acLsClient;
        this.permissionEmitter = permissionEmitter;
        this.parentFoldersResolver = parentFoldersResolver;
    }

    /**
     * Boolean.TRUE.equals treats a null unique flag as false. With unique assignments the item is
     * its own source: inheritsRolesFrom is its list item guid, both url and relativeUrl are its
     * file ref, and its role assignments are fetched with the web's site URL before the ACL
     * document is emitted.
     */
    public PermissionsObject emitAngGetRoleAssignments(final TypedEmitter ctx, final ListItemPageCrawlInput listPage, final ListItem listItem)
            throws SharePointClientException {
        if (Boolean.TRUE.equals(listItem.hasUniqueRoleAssignments())) {
            final var permissionsObject = PermissionsObject.builder()
                    .type(SharepointObjectType.LIST_ITEM)
                    .url(listItem.getFileRef())
                    .inheritsRolesFrom(listItem.listItemGuid(listPage.listInput().objectIdentity()))
                    .relativeUrl(listItem.getFileRef())
                    .build();

            final List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(listPage, listItem);

            permissionEmitter.emitAclDocument(
                    ctx,
                    listPage.webInput().siteCollectionObjectIdentity(),
                    roleAssignments,
                    permissionsObject
            );

            return permissionsObject;
        }

        // Items directly in the list root skip the folder lookup and inherit from the page's
        // source.
        if (isWithinFolder(listPage, listItem)) {
            return resolveFolderRoleAssignments(listItem, listPage);
        }

        // Here url stays the item's file ref, while relativeUrl is the URL of the inherited
        // source.
        return PermissionsObject.builder()
                .type(SharepointObjectType.LIST_ITEM)
                .url(listItem.getFileRef())
                .inheritsRolesFrom(listPage.inheritsRolesFrom())
                .relativeUrl(listPage.inheritsRolesFromUrl())
                .build();
    }

    private List<SharepointRoleAssignment> getRoleAssignments(final ListItemPageCrawlInput input, final ListItem listItem)
            throws SharePointClientException {
        return acLsClient.getRoleAssignments(
                input.webInput().siteUrl(),
                listItem.objectIdentity().id().get()
        );
    }

    /**
     * Throws NullPointerException when the item carries no directory; otherwise the item counts as
     * in a folder when ListRootPath.isRoot rejects its directory against the list's relative path.
     */
    private boolean isWithinFolder(final ListItemPageCrawlInput listPageInput, final ListItem listItem) {
        Objects.requireNonNull(listItem.fileDirRef, "The list item has no directory");
        return !ListRootPath.isRoot(listItem.fileDirRef, listPageInput.listRelativePath());
    }

    /**
     * Picks the first parent folder, in the order getParentFolders returns them, whose unique flag
     * is true; if none has unique assignments the result equals the list-root fallback. No ACL
     * document is emitted here for the folder.
     */
    private PermissionsObject resolveFolderRoleAssignments(final ListItem listItem, final ListItemPageCrawlInput listPage)
            throws SharePointClientException {
        final Optional<ListItem> optionalFolderItem = parentFoldersResolver
                .getParentFolders(listItem, listPage)
                .stream()
                .filter(folder -> Boolean.TRUE.equals(folder.hasUniqueRoleAssignments()))
                .findFirst();

        if (optionalFolderItem.isEmpty()) {
            return PermissionsObject.builder()
                    .type(SharepointObjectType.LIST_ITEM)
                    .url(listItem.getFileRef())
                    .inheritsRolesFrom(listPage.inheritsRolesFrom())
                    .relativeUrl(listPage.inheritsRolesFromUrl())
                    .build();
        }

        final ListItem folderItem = optionalFolderItem.get();

        // The folder's guid and file ref become the inheritance source, so the item resolves to
        // the same ACL document id as the folder.
        return PermissionsObject.builder()
                .type(SharepointObjectType.LIST_ITEM)
                .url(listItem.getFileRef())
                .inheritsRolesFrom(folderItem.listItemGuid(listPage.listInput().objectIdentity()))
                .relativeUrl(folderItem.getFileRef())
                .build();
    }
}
