/*
 * Decides where a web's permissions come from and, when the web owns them, fetches its role
 * assignments and emits an ACL document. The root web of a site collection and any web with unique
 * role assignments both trigger a fetch through ACLsClient and an emit through AclDocumentEmitter.
 * Every other web takes the role source and URL already carried on the input, with no client call.
 * Callers get back a PermissionsObject describing the role source that applies to the web.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.fusion.connector.plugins.sharepoint.client.ACLsClient;
import com.ixsadex.fusion.connector.plugins.sharepoint.exception.SharePointClientException;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.sites.WebInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.responses.sp.Web;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

import java.util.List;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebPermissionResolver {

    private static final Logger logger = LoggerFactory.getLogger(WebPermissionResolver.class);

    private final ACLsClient acLsClient;
    private final AclDocumentEmitter permissionEmitter;

    @Inject
    public WebPermissionResolver(ACLsClient acLsClient,
                                 AclDocumentEmitter permissionEmitter) {
        this.acLsClient = acLsClient;
        this.permissionEmitter = permissionEmitter;
    }

    /**
     * The root check runs first, so a root web always uses the site-collection identity even if it
     * also has unique assignments; a null web.serverRelativeUrl makes the equals call throw
     * NullPointerException, and client failures propagate.
     */
    public PermissionsObject emitAngGetRoleAssignments(TypedEmitter ctx,
                                                       WebInput webInput,
                                                       Web web) throws SharePointClientException {

        // When the web is the root web
        if (web.serverRelativeUrl.equals(webInput.siteCollectionPath())) {
            // Assignments are read with the web's own identity, but the emitted object names the
            // site-collection identity as the role source.
            List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(webInput.siteUrl(), web.webObjectIdentity());

            PermissionsObject permissionsObject = PermissionsObject.builder()
                    .type(SharepointObjectType.SITE)
                    .url(webInput.siteUrl())
                    .inheritsRolesFrom(webInput.siteCollectionObjectIdentity())
                    .relativeUrl(web.serverRelativeUrl)
                    .build();

            permissionEmitter.emitAclDocument(ctx,
                    webInput.siteCollectionObjectIdentity(),
                    roleAssignments,
                    permissionsObject);
            return permissionsObject;
        }

        // Reached only for non-root webs; such a web becomes its own role source, so its identity
        // replaces the inherited one.
        if (web.hasUniqueRoleAssignments()) {
            List<SharepointRoleAssignment> roleAssignments = getRoleAssignments(webInput.siteUrl(), web.webObjectIdentity());

            PermissionsObject permissionsObject = PermissionsObject.builder()
                    .type(SharepointObjectType.SITE)
                    .url(webInput.siteUrl())
                    .inheritsRolesFrom(web.webObjectIdentity())
                    .relativeUrl(web.serverRelativeUrl)
                    .build();

            permissionEmitter.emitAclDocument(ctx,
                    webInput.siteCollectionObjectIdentity(),
                    roleAssignments,
                    permissionsObject);
            return permissionsObject;
        }


        // Inherited case: nothing is fetched or emitted, and relativeUrl holds the inherited URL
        // from the input rather than this web's own path.
        return PermissionsObject.builder()
                .type(SharepointObjectType.SITE)
                .url(webInput.siteUrl())
                .inheritsRolesFrom(webInput.inheritsRolesFrom())
                .relativeUrl(webInput.inheritsRolesFromUrl())
                .build();
    }

    private List<SharepointRoleAssignment> getRoleAssignments(String siteUrl, String webObjectIdentity) throws SharePointClientException {
        return acLsClient.getRoleAssignments(siteUrl, webObjectIdentity);

    }

}
