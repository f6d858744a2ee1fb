/*
 * Wraps the deserialized child role assignments and turns them into ACL ids for a site collection.
 * roleAssignments() drops assignments that grant only Limited Access and is recomputed on every
 * call. getACLs() calls it and falls back to a single site-admin id when nothing is left.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.role;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class RoleAssignmentCollection extends ObjectType {
    @JsonProperty("_Child_Items_")
    private List<RoleAssignment> roleAssignments;

    private RoleAssignmentCollection() {
    }

    public List<RoleAssignment> roleAssignments() {
        return Optional.ofNullable(roleAssignments)
                .map(assignments -> assignments.stream()
                        .filter(RoleAssignmentCollection::isNotLimitedAccess)
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * True if at least one bound definition's name lacks "Limited Access". Names ["Limited
     * Access"] drop the assignment and ["Limited Access", "Read"] keep it. An assignment with no
     * definitions is dropped, because anyMatch on an empty stream is false.
     */
    private static boolean isNotLimitedAccess(RoleAssignment roleAssignment) {
        return roleAssignment.roleDefinitions().stream()
                .map(roleDefinition -> roleDefinition.name)
                .anyMatch(name -> !name.contains("Limited Access"));
    }

    @Deprecated
    public static String formatSiteAdminId(String siteCollectionObjectIdentity) {
        return String.format("site-admin-%s", siteCollectionObjectIdentity);
    }

    public List<String> getACLs(final String siteCollectionObjectIdentity) {
        // The filtered list is empty when the source is null, empty, or all Limited Access. In
        // that case only "site-admin-<identity>" is returned, so the result is never empty.
        if (roleAssignments().isEmpty()) {
            return Collections.singletonList(formatSiteAdminId(siteCollectionObjectIdentity));
        } else {
            // Each kept assignment contributes "<identity>-<principalId>" in source order.
            return roleAssignments().stream()
                    .map(r -> r.compositeId(siteCollectionObjectIdentity))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());
        }
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("roleAssignments", roleAssignments)
                .toString();
    }
}
