/*
 * Builds and emits one access-control document for an object with its own role assignments, but
 * only when ACL fetching is enabled in the configuration. emitAclDocument keeps the role
 * assignments that grant read and turns each member into one or more principal strings. It then
 * adds a site-collection principal, assembles the indexed fields and hands everything to the
 * TypedEmitter. accessControl wraps the id, fields, inbound principals and delete-match metadata
 * in a TypedGraphAccessControl. The document id comes from PermissionsObject.aclPermission(), so
 * it matches the string that any PermissionsObject with the same inheritsRolesFrom yields.
 */
package com.ixsadex.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.connector.plugins.sharepoint.helper.SharepointLogLines;
import com.ixsadex.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;
import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class AclDocumentEmitter {
    private final SharepointConfig config;
    /**
     * Read once at construction; when false, emitAclDocument returns before looking at the role
     * assignments and nothing is emitted.
     */
    private final boolean aclFetchingEnabled;

    @Inject
    public AclDocumentEmitter(final SharepointConfig config) {
        this.config = config;
        this.aclFetchingEnabled = SharepointUtil.isAclFetchingEnabled(config);
    }

    public void emitAclDocument(
        final TypedEmitter ctx,
        final String siteCollectionObjectIdentity,
        final List<SharepointRoleAssignment> roleAssignments,
        final PermissionsObject permissionsObject
    ) {
        if (!aclFetchingEnabled) {
            return;
        }
        // A set, so a principal granted by several role assignments appears only once among the
        // inbounds.
        final Set<String> usersAndGroups = new HashSet<>();

        // Single-element arrays act as mutable counters because the forEach lambda can only
        // capture effectively final locals.
        int[] missingRights = {0};
        int[] kept = {0};
        roleAssignments.forEach((ra) -> {
            if (ra.getMember() == null) {
                log.info("Skipping role assignment because member is null: {}", ra);
                return;
            }
            // An assignment that does not grant read adds no principal, whatever its member type.
            if (!ra.grantsRead()) {
                // Just track whether any of the necessary rights are missing for some log lines down below
                if (ra.hasMissingRights()) {
                    missingRights[0] = missingRights[0] + 1;
                }
                SharepointLogLines.roleSkipped(log, ra);
                return;
            }
            kept[0] = kept[0] + 1;

            if (SharepointPrincipalType.SHAREPOINT_GROUP.equals(ra.getMember().getPrincipalType())) {
                // SharePoint groups are keyed by the numeric group id taken from the member's
                // object identity, combined with the site collection identity by
                // formatSharepointGroupObjectGuid.
                final long sharepointGroupId = SharepointUtil.getSharepointGroupIdFromObjectIdentity(ra.getMember().getId());
                usersAndGroups.add(SharepointUtil.formatSharepointGroupObjectGuid(siteCollectionObjectIdentity, sharepointGroupId));
            } else if (
                (SharepointPrincipalType.USER.equals(ra.getMember().getPrincipalType())
                    || SharepointPrincipalType.SECURITY_GROUP.equals(ra.getMember().getPrincipalType())
                    || SharepointPrincipalType.DISTRIBUTION_LIST.equals(ra.getMember().getPrincipalType())
                    || SharepointPrincipalType.ALL.equals(ra.getMember().getPrincipalType()))
                    && ra.getMember() != null && ra.getMember().getLoginName() != null
            ) {
                // Login names recognised as all-access groups expand into the principals from
                // allAccessPrincipals; other login names become a single formatted principal.
                // Members of any other principal type, or with no login name, contribute nothing.
                if (SharepointUtil.isGroupWithAllAccessUsers(ra.getMember().getLoginName())) {
                    usersAndGroups.addAll(SharepointUtil.allAccessPrincipals(ra.getMember().getLoginName()));
                } else {
                    usersAndGroups.add(SharepointUtil.formatLoginName(ra.getMember().getLoginName()));
                }
            }
        });

        // The summary is logged only when at least one skipped assignment lacked rights, e.g. 3
        // missing and 5 kept.
        if (missingRights[0] > 0) {
            SharepointLogLines.rightsMissing(log, permissionsObject.type().getName(), permissionsObject.aclPermission(), missingRights[0], kept[0]);
        }

        // Added unconditionally, so the inbound list holds at least this entry even when every
        // role assignment was skipped.
        usersAndGroups.add(String.format("sa-%s", siteCollectionObjectIdentity));
        log.debug("Adding users and groups to objectGuid={}, usersAndGroups={}", permissionsObject.aclPermission(), usersAndGroups);

        String roleAssignmentId = permissionsObject.aclPermission();
        Map<String, Object> fields = new HashMap<>();
        // The ACL id is stored as a one-element list; together with type_s it is copied into the
        // delete-match metadata by accessControl.
        fields.put("_lw_acl_ss", Arrays.asList(roleAssignmentId));
        fields.put("type_s", "roleAssignment");
        fields.put("uid_s", roleAssignmentId);
        fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
        fields.put("_lw_sharepoint_oi_s", permissionsObject.inheritsRolesFrom());
        fields.put("_lw_document_type_s", "aclDocument");

        // Blank URLs are left out rather than written as empty fields.
        if (StringUtils.isNotBlank(permissionsObject.url())) {
            fields.put("url_s", permissionsObject.url());
        }
        if (StringUtils.isNotBlank(permissionsObject.relativeUrl())) {
            fields.put("server_relative_url_s", permissionsObject.relativeUrl());
        }
        fields.put("object_type_s", permissionsObject.type().getName());

        if (config.properties().debug().logAclInserts()) {
            log.info("Creating access control document id - {}, fields - {}", roleAssignmentId, fields);
        }

        log.info("Creating access control document Id {}", roleAssignmentId);
        // The supplier copies the set into a new list when it is invoked.
        ctx.emitGraphAccessControl(() -> accessControl(roleAssignmentId, new ArrayList<>(usersAndGroups), fields));
    }

    /**
     * Only these field keys are copied into the metadata of the emitted access control.
     */
    private static final List<String> DELETE_MATCH_KEYS = List.of("_lw_acl_ss", "type_s");

    /**
     * Builds the metadata map eagerly from whichever DELETE_MATCH_KEYS are present in fields, so a
     * fields map without them yields empty metadata. The returned object merges the same fields
     * map on each fields() call, and inbounds() returns the given list as it is.
     */
    public static TypedGraphAccessControl accessControl(String inputId, List<String> inbounds, Map<String, Object> fields) {
        final Map<String, Object> deleteMatchFields = new HashMap<>();
        for (final String key : DELETE_MATCH_KEYS) {
            if (fields.containsKey(key)) {
                deleteMatchFields.put(key, fields.get(key));
            }
        }
        return new TypedGraphAccessControl() {
            @Override
            public String getId() {
                return inputId;
            }

            @Override
            public Consumer<MapBuilder> metadata() {
                return (MapBuilder c) -> c.merge(deleteMatchFields);
            }

            @Override
            public Consumer<MapBuilder> fields() {
                return (MapBuilder c) -> c.merge(fields);
            }

            @Override
            public List<String> inbounds() {
                return inbounds;
            }
        };
    }
}
