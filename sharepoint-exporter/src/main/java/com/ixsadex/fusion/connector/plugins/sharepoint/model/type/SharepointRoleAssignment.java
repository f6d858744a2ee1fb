/*
 * Links one security principal to the role definitions granted to it, and decides from those
 * definitions whether the assignment gives read access. It is built through the constructor or
 * Builder.create, which pass the member and the list by reference.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;

import java.util.List;

public class SharepointRoleAssignment {
    private final String id;
    private final SharepointSecurityObject member;
    private final List<SharepointRoleDefinition> roleDefinitions;

    public SharepointRoleAssignment(String id, SharepointSecurityObject member, List<SharepointRoleDefinition> roleDefinitions) {
        this.id = id;
        this.member = member;
        this.roleDefinitions = roleDefinitions;
    }

    /**
     * Determine if this {@link SharepointRoleAssignment} has at least one role definition with read access.
     * @return true if any role definition has a role type kind above 1
     */
    public boolean hasReadRole() {
        // A null list and an empty list both give false.
        if(this.roleDefinitions != null) {
            // Returns on the first match. For example, kinds [1, 3] return true at 3, while [0, 1]
            // fall through to false.
            for (SharepointRoleDefinition rd : roleDefinitions) {
                if(rd.getRoleTypeKind() > 1) {  // RoleTypeKind > 1 are non-guest roles that have read permissions.
                    return true;
                }
            }
        }
        return false;
    }

    public String getId() {
        return id;
    }

    public SharepointSecurityObject getMember() {
        return member;
    }

    public List<SharepointRoleDefinition> getRoleDefinitions() {
        return roleDefinitions;
    }

    /**
     * create passes the member and the list by reference, so changes to that list later show up in
     * hasReadRole.
     */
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
        return "SharepointRoleAssignment{" +
                "id=" + id +
                ", member=" + member +
                ", roleDefinitions=" + roleDefinitions +
                '}';
    }
}
