/*
 * Turns the role assignments of one SharePoint object into a single access control graph node.
 * emitAclDocument filters the assignments, maps each remaining member to a principal id, adds a
 * site-collection principal, and emits a TypedGraphAccessControl whose id is the permissions
 * object's aclPermission and whose inbounds are those principals. Content documents that list that
 * same aclPermission in their acls link to this node. The static accessControl factory wraps the
 * id, the inbounds and the fields in an anonymous implementation.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.fetcher.processors.permissions;

import com.ixsadex.connectors.components.processor.TypedEmitter;
import com.ixsadex.connectors.components.processor.model.TypedGraphAccessControl;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointRoleAssignment;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;
import com.ixsadex.fusion.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AclDocumentEmitter {

  private static final Logger logger = LoggerFactory.getLogger(AclDocumentEmitter.class);

  private final SharepointConfig config;

  @Inject
  public AclDocumentEmitter(SharepointConfig config) {
    this.config = config;
  }

  public void emitAclDocument(
      TypedEmitter ctx,
      String siteCollectionObjectIdentity,
      List<SharepointRoleAssignment> roleAssignments,
      PermissionsObject permissionsObject) {
    // A set, so a principal that appears in several assignments is added once; the order of the
    // inbounds that come out of it is not fixed.
    Set<String> usersAndGroups = new HashSet<>();
    roleAssignments.forEach(ra -> {
          // Assignments without a member, and those that are Limited Access only, add no
          // principal.
          if (ra.getMember() == null) {
            logger.info("Skipping role assignment because member is null: {}", ra);
          } else if (!ra.isNotLimitedAccess()) {
            logger.info("Skipping role assignment because ra is Limited Access: {}", ra);
          } else if (SharepointPrincipalType.SHAREPOINT_GROUP.equals(ra.getMember().getPrincipalType())) {
            long sharepointGroupId = SharepointUtil.getSharepointGroupIdFromObjectIdentity(ra.getMember().getId());
            usersAndGroups.add(
                SharepointUtil.formatSharepointGroupObjectGuid(
                    siteCollectionObjectIdentity, sharepointGroupId));
          } else if ((SharepointPrincipalType.USER.equals(ra.getMember().getPrincipalType())
                  || SharepointPrincipalType.SECURITY_GROUP.equals(ra.getMember().getPrincipalType())
                  || SharepointPrincipalType.DISTRIBUTION_LIST.equals(ra.getMember().getPrincipalType()))
                  && ra.getMember() != null
                  && ra.getMember().getLoginName() != null) {
        // Groups that grant access to everyone collapse to the single shared principal "all-users"
        // instead of a login name.
        if (SharepointUtil.isGroupWithAllAccessUsers(ra.getMember().getLoginName())) {
                      usersAndGroups.add("all-users");
                    } else {
                      usersAndGroups.add(
                          SharepointUtil.formatLoginName(ra.getMember().getLoginName()));
                    }
          }
    });
    // Added even when every assignment was skipped, so the node always has at least one inbound; a
    // site collection identity "abc" gives "sa-abc".
    usersAndGroups.add(String.format("sa-%s", siteCollectionObjectIdentity));
    logger.debug(
        "Adding users and groups to objectGuid={}, usersAndGroups={}",
        permissionsObject.aclPermission(),
        usersAndGroups);
    String roleAssignmentId = permissionsObject.aclPermission();
    Map<String, Object> fields = new HashMap<>();
    // The node's own _lw_acl_ss field lists its own id.
    fields.put("_lw_acl_ss", Arrays.asList(roleAssignmentId));
    fields.put("type_s", "roleAssignment");
    fields.put("uid_s", roleAssignmentId);
    fields.put("_lw_sharepoint_site_collection_oi_s", siteCollectionObjectIdentity);
    // Records the identity of the object whose roles this node carries.
    fields.put("_lw_sharepoint_oi_s", permissionsObject.inheritsRolesFrom());
    fields.put("_lw_document_type_s", "aclDocument");

    // The URL fields are omitted when blank rather than stored as empty strings.
    if (StringUtils.isNotBlank(permissionsObject.url())) {
      fields.put("url_s", permissionsObject.url());
    }
    if (StringUtils.isNotBlank(permissionsObject.relativeUrl())) {
      fields.put("server_relative_url_s", permissionsObject.relativeUrl());
    }
    fields.put("object_type_s", permissionsObject.type().getName());
    // The full field map is logged only when the debug flag is on; the id is logged every time.
    if (config.properties().debug().logAclInserts()) {
      logger.info("Creating access control document id - {}, fields={}", roleAssignmentId, fields);
    }
    logger.info("Creating access control document Id {}", roleAssignmentId);
    // The set is copied into a new list when the supplier runs, and the node is built inside that
    // supplier.
    ctx.emitGraphAccessControl(
        () ->
            accessControl(
                roleAssignmentId, new ArrayList<>(usersAndGroups), fields));
  }

  /**
   * The returned node holds the given list and map as they are; its metadata consumer adds nothing
   * to the builder, and its fields consumer merges the supplied map.
   */
  public static TypedGraphAccessControl accessControl(
      String inputId, List<String> inbounds, Map<String, Object> fields) {
    return new TypedGraphAccessControl() {
      @Override
      public String getId() {
        return inputId;
      }

      @Override
      public Consumer<MapBuilder> metadata() {
        return c -> Collections.emptyMap();
      }

      @Override
      public Consumer<MapBuilder> fields() {
        return c -> c.merge(fields);
      }

      @Override
      public List<String> inbounds() {
        return inbounds;
      }
    };
  }
}
