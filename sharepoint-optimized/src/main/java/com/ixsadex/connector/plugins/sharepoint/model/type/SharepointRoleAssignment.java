/*
 * Pairs a security principal with the role definitions it holds and classifies what those
 * definitions permit. Both public checks first go through definitions(), which turns a null list
 * into an empty one and drops null entries, then test each definition with the static helpers.
 * Limited-access detection feeds both checks: it vetoes read in grantsRead, and on its own it
 * stops an assignment from counting as missing rights.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.ixsadex.connector.plugins.sharepoint.model.common.BaseModel;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class SharepointRoleAssignment {
    private final String id;
    private final SharepointSecurityObject member;
    private final List<SharepointRoleDefinition> roleDefinitions;

    private static final int LIMITED_ACCESS_KIND = 1;
    private static final long VIEW_LIST_ITEMS = 0x1L;
    private static final String LIMITED_ACCESS_NAME = "Limited Access";

    public SharepointRoleAssignment(String id, SharepointSecurityObject member, List<SharepointRoleDefinition> roleDefinitions) {
        this.id = id;
        this.member = member;
        this.roleDefinitions = roleDefinitions;
    }

    public boolean grantsRead() {
        return definitions().stream().anyMatch(SharepointRoleAssignment::grantsRead);
    }

    /**
     * True when no definition grants read, is limited access or carries any permission bit, so an
     * empty or all-null list yields true. Example: a single definition with low=0, high=0, kind 2
     * and no name returns true.
     */
    public boolean hasMissingRights() {
        return definitions().stream().noneMatch(d -> grantsRead(d) || isLimitedAccess(d) || hasAnyRight(d));
    }

    private List<SharepointRoleDefinition> definitions() {
        if (roleDefinitions == null) {
            return Collections.emptyList();
        }
        return roleDefinitions.stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static boolean isLimitedAccess(SharepointRoleDefinition definition) {
        return definition.getRoleTypeKind() == LIMITED_ACCESS_KIND || nameExcludes(definition);
    }

    /**
     * The substring match is case-sensitive, so a longer name that contains Limited Access also
     * matches, while lower-case spellings do not.
     */
    private static boolean nameExcludes(SharepointRoleDefinition definition) {
        String name = definition.getName();
        return name != null && name.contains(LIMITED_ACCESS_NAME);
    }

    private static boolean grantsRead(SharepointRoleDefinition definition) {
        BasePermissions rights = definition.getBasePermissions();
        // Example: low=0x3 with kind 2 and a name without Limited Access grants read, but the same
        // bits with kind 1 do not.
        return rights != null
                && (rights.getLow() & VIEW_LIST_ITEMS) != 0L
                && !isLimitedAccess(definition);
    }

    private static boolean hasAnyRight(SharepointRoleDefinition definition) {
        BasePermissions rights = definition.getBasePermissions();
        return rights != null && (rights.getLow() != 0L || rights.getHigh() != 0L);
    }

    public String getId() {
        return this.id;
    }

    public SharepointSecurityObject getMember() {
        return this.member;
    }

    /**
     * Returns the list as it was given, including the null entries that the checks skip.
     */
    public List<SharepointRoleDefinition> getRoleDefinitions() {
        return this.roleDefinitions;
    }

    public static class Builder extends BaseModel.Builder {
        public String id;
        public SharepointSecurityObject member;
        public List<SharepointRoleDefinition> roleDefinitions;

        @Override
        public SharepointRoleAssignment create() {
            return new SharepointRoleAssignment(id, member, roleDefinitions);
        }
    }

    @Override
    public String toString() {
        return "SharepointRoleAssignment{" + "id=" + this.id + ", member=" + this.member + ", roleDefinitions=" + this.roleDefinitions + '}';
    }
}
