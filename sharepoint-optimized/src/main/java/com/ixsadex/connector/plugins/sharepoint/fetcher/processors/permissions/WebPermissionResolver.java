/*
 * Works out the permission record for one SharePoint web and returns it as a PermissionsObject.
 * The web at the site collection path, and any web with unique role assignments, has its role
 * assignments fetched through ACLsClient and sent to AclDocumentEmitter before the record is
 * returned. Any other web makes no client call and emits nothing; it passes on the inheritance
 * target and URL already carried by its WebInput.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointObjectType;
import com.ixsadex.connectors.components.processor.TypedEmitter;

import java.util.List;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebPermissionResolver {
    private final ACLsClient acLsClient;
    private final AclDocumentEmitter permissionEmitter;

    @Inject
    public WebPermissionResolver(ACLsClient acLsClient, AclDocumentEmitter permissionEmitter) {
        this.acLsClient = acLsClient;
        this.permissionEmitter = permissionEmitter;
    }

    public PermissionsObject emitAndGetRoleAssignments(TypedEmitter ctx, WebInput webInput, Web web) throws SharePointClientException {
        // Exact string match, so case or a trailing slash decides the branch; serverRelativeUrl
        // must be non-null or this throws.
        if (web.serverRelativeUrl.equals(webInput.siteCollectionPath())) {
            //inherits from site collection default
            List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(webInput.siteUrl(), web.webObjectIdentity());
            // The web at the site collection path records the site collection identity as its
            // inheritance source.
            PermissionsObject permissionsObject = PermissionsObject.builder()
                    .type(SharepointObjectType.SITE)
                    .url(webInput.siteUrl())
                    .inheritsRolesFrom(webInput.siteCollectionObjectIdentity())
                    .relativeUrl(web.serverRelativeUrl)
                    .build();
            // Role assignments are fetched and emitted here whether or not
            // hasUniqueRoleAssignments is set.
            permissionEmitter.emitAclDocument(ctx, webInput.siteCollectionObjectIdentity(), roleAssignments, permissionsObject);
            return permissionsObject;
        } else {
            // Inherits from current site
            if (web.hasUniqueRoleAssignments()) {
                List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(webInput.siteUrl(), web.webObjectIdentity());
                // Records the web's own identity as the inheritance source, so this record points
                // at the web itself.
                PermissionsObject permissionsObject = PermissionsObject.builder()
                        .type(SharepointObjectType.SITE)
                        .url(webInput.siteUrl())
                        .inheritsRolesFrom(web.webObjectIdentity())
                        .relativeUrl(web.serverRelativeUrl)
                        .build();
                // Both emitting branches key the ACL document by the site collection identity, not
                // the web identity.
                permissionEmitter.emitAclDocument(ctx, webInput.siteCollectionObjectIdentity(), roleAssignments, permissionsObject);
                return permissionsObject;
            } else {
                // relativeUrl is the inherited-from URL, not this web's own serverRelativeUrl.
                return PermissionsObject.builder()
                        .type(SharepointObjectType.SITE)
                        .url(webInput.siteUrl())
                        .inheritsRolesFrom(webInput.inheritsRolesFrom())
                        .relativeUrl(webInput.inheritsRolesFromUrl())
                        .build();
            }
        }
    }

    /**
     * Client exceptions propagate unchanged, so nothing is emitted when the fetch fails.
     */
    private List<SharepointRoleAssignment> getRoleAssignments(String siteUrl, String webObjectIdentity) throws SharePointClientException {
        return acLsClient.getRoleAssignments(siteUrl, webObjectIdentity);
    }

}
