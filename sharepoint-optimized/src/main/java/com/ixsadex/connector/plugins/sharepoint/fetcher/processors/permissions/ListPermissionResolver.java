/*
 * Builds the permission source for a list. When the list has unique role assignments, it first
 * fetches those assignments through ACLsClient and emits them as an ACL document. Inheriting lists
 * emit nothing and reuse the inheritsRolesFrom value already carried on the ListInput.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ListPermissionResolver {

  private final ACLsClient acLsClient;

  private final AclDocumentEmitter permissionEmitter;

  @Inject
  public ListPermissionResolver(final ACLsClient acLsClient,
                                final AclDocumentEmitter permissionEmitter) {

    this.acLsClient = acLsClient;
    this.permissionEmitter = permissionEmitter;
  }

  public PermissionsObject emitAndGetRoleAssignments(final TypedEmitter ctx,
                                                     final ListInput input, final SPList list)
          throws SharePointClientException {

    // Fetching and emitting happen only for lists with unique assignments; a
    // SharePointClientException from the fetch propagates before anything is emitted.
    if(list.hasUniqueRoleAssignments()) {

      PermissionsObject permissionsObject = PermissionsObject.builder()
              .type(SharepointObjectType.LIST)
              .url(list.defaultViewUrl())
              .inheritsRolesFrom(list.listObjectIdentity())
              .relativeUrl(list.listRelativePath())
              .build();


      List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(input, list);
      // The ACL document is tied to the site collection identity, and it is emitted before
      // returning, so callers get the object only after its ACL was sent.
      permissionEmitter.emitAclDocument(ctx, input.siteCollectionObjectIdentity(),
              roleAssignments, permissionsObject);

      return permissionsObject;
    }

    // For an inheriting list, relativeUrl is the web's server-relative URL rather than the list
    // path used for unique lists.
    return PermissionsObject.builder()
            .type(SharepointObjectType.LIST)
            .url(list.defaultViewUrl())
            .inheritsRolesFrom(input.inheritsRolesFrom())
            .relativeUrl(input.webInput().serverRelativeUrl())
            .build();

  }

  private List<SharepointRoleAssignment> getRoleAssignments(final ListInput input, final SPList list)
          throws SharePointClientException {

    // Queries by the web's site URL and the list's identity id, and calls get() on that Optional,
    // so the list must carry an id.
    return acLsClient.getRoleAssignments(input.webInput()
            .siteUrl(), list.objectIdentity.id().get());
  }
}
