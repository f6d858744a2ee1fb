/*
 * The list-level counterpart of ListItemPermissionResolver. A list with unique assignments has its
 * role assignments fetched through ACLsClient and emitted as an ACL node, and is returned as its
 * own source. Otherwise the source already resolved for the list input is returned, with the web's
 * server-relative URL, and no request is made. In both cases url is the default view URL.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.lists.ListInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.SPList;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListPermissionResolver {

  private static final Logger logger = LoggerFactory.getLogger(ListPermissionResolver.class);

  private final ACLsClient acLsClient;
  private final AclDocumentEmitter permissionEmitter;

  @Inject
  public ListPermissionResolver(ACLsClient acLsClient, AclDocumentEmitter permissionEmitter) {
    this.acLsClient = acLsClient;
    this.permissionEmitter = permissionEmitter;
  }

  public PermissionsObject emitAngGetRoleAssignments(TypedEmitter ctx, ListInput input, SPList list) throws SharePointClientException {
    if (list.hasUniqueRoleAssignments()) {
      PermissionsObject permissionsObject = PermissionsObject.builder()
              .type(SharepointObjectType.LIST)
              .url(list.defaultViewUrl())
              .inheritsRolesFrom(list.listObjectIdentity())
              .relativeUrl(list.listRelativePath())
              .build();

      // The fetch comes before emission, so a SharePointClientException leaves no node emitted and
      // reaches the caller.
      List<SharepointRoleAssignment> roleAssignments =
          getRoleAssignments(input, list);
      permissionEmitter.emitAclDocument(ctx, input.siteCollectionObjectIdentity(), roleAssignments, permissionsObject);
      return permissionsObject;
    } else {
      // The inherited case makes no client call and emits no node.
      return PermissionsObject.builder()
          .type(SharepointObjectType.LIST)
          .url(list.defaultViewUrl())
          .inheritsRolesFrom(input.inheritsRolesFrom())
          .relativeUrl(input.webInput().serverRelativeUrl())
          .build();
    }
  }

  private List<SharepointRoleAssignment> getRoleAssignments(
      ListInput input, SPList list) throws SharePointClientException {
    // The list's object identity must carry a String id; the cast and get() fail otherwise.
    return acLsClient.getRoleAssignments(input.webInput().siteUrl(), (String) list.objectIdentity.id().get());
  }
}
