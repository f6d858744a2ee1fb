/*
 * Immutable description of one SharePoint permission level: a name, its BasePermissions,
 * visibility, an ordering number and a role-type kind. Instances come from the public constructor
 * or from Builder.create, which copies the builder's public fields positionally.
 * SharepointRoleAssignment.hasReadRole reads roleTypeKind to decide whether an assignment grants
 * read access.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;

public class SharepointRoleDefinition extends BaseModel {
    private final Long id;
    private final String name;
    private final String description;
    private final String objectIdentity;
    private final BasePermissions basePermissions;
    private final boolean hidden;
    private final int order;
    /**
     * SharepointRoleAssignment.hasReadRole counts any value above 1 as granting read access, so a
     * definition with kind 1 or lower never makes an assignment readable.
     */
    private final int roleTypeKind;

    public SharepointRoleDefinition(Long id, String name, String description, String objectIdentity, BasePermissions basePermissions, boolean hidden, int order,
            int roleTypeKind) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.objectIdentity = objectIdentity;
        this.basePermissions = basePermissions;
        this.hidden = hidden;
        this.order = order;
        this.roleTypeKind = roleTypeKind;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }

    public BasePermissions getBasePermissions() {
        return basePermissions;
    }

    public boolean isHidden() {
        return hidden;
    }

    public int getOrder() {
        return order;
    }

    public int getRoleTypeKind() {
        return roleTypeKind;
    }

    public static class Builder extends BaseModel.Builder {
        public Long id;
        public String name;
        public String description;
        public String objectIdentity;
        public BasePermissions basePermissions;
        /**
         * The primitive builder fields default to false and 0 when left unset, whereas the boxed
         * id defaults to null.
         */
        public boolean hidden;
        public int order;
        public int roleTypeKind;

        /**
         * Copies the builder fields at call time; reassigning builder fields afterwards does not
         * change the created object, though the BasePermissions instance is shared rather than
         * copied.
         */
        @Override
        public SharepointRoleDefinition create() {
            return new SharepointRoleDefinition(id, name, description, objectIdentity, basePermissions, hidden, order, roleTypeKind);
        }
    }

    @Override
    public String toString() {
        return "SharepointRoleDefinition{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", description='" + description + '\'' +
                ", objectIdentity='" + objectIdentity + '\'' +
                ", basePermissions=" + basePermissions +
                ", hidden=" + hidden +
                ", order=" + order +
                ", roleTypeKind=" + roleTypeKind +
                '}';
    }
}
