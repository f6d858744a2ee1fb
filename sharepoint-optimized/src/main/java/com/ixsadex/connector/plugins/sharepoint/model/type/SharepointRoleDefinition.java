/*
 * Holds one SharePoint role definition's id, texts, permissions, flags and two integer codes,
 * fixed at construction. Instances come either from the constructor or from the nested Builder,
 * whose build delegates to create, which calls that constructor with the builder's current field
 * values. toString prints every field, so two objects with equal values print identically.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.ixsadex.connector.plugins.sharepoint.model.common.BaseModel;

/**
 * Immutable once built: every field is final and there are no setters.
 */
public class SharepointRoleDefinition extends BaseModel {
    private final Long id;
    private final String name;
    private final String description;
    private final String objectIdentity;
    private final BasePermissions basePermissions;
    private final boolean hidden;
    private final int order;
    private final int roleTypeKind;

    /**
     * No argument is validated. id may be null, while the int and boolean fields cannot be.
     */
    public SharepointRoleDefinition(
        Long id,
        String name,
        String description,
        String objectIdentity,
        BasePermissions basePermissions,
        boolean hidden,
        int order,
        int roleTypeKind
    ) {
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

    /**
     * Read by SharepointRoleAssignment.isNotLimitedAccess, which throws if this is null.
     */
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

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset builder fields pass through unchecked: objects stay null, hidden is false, and order
     * and roleTypeKind are 0.
     */
    public static class Builder extends BaseModel.Builder {
        /**
         * These fields are public, so callers may assign them directly instead of using the fluent
         * setters; create reads whatever values are present when it runs.
         */
        public Long id;
        public String name;
        public String description;
        public String objectIdentity;
        public BasePermissions basePermissions;
        public boolean hidden;
        public int order;
        public int roleTypeKind;

        /**
         * Each setter returns this so calls chain, as in builder().name("Edit").order(5).build().
         */
        public Builder id(Long id) {
            this.id = id;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        public Builder objectIdentity(String objectIdentity) {
            this.objectIdentity = objectIdentity;
            return this;
        }

        public Builder basePermissions(BasePermissions basePermissions) {
            this.basePermissions = basePermissions;
            return this;
        }

        public Builder hidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder order(int order) {
            this.order = order;
            return this;
        }

        public Builder roleTypeKind(int roleTypeKind) {
            this.roleTypeKind = roleTypeKind;
            return this;
        }

        /**
         * Each call builds a new object, so two calls give two separate instances with equal
         * values. Reassigning a builder field afterwards does not affect an object already built.
         */
        public SharepointRoleDefinition build() {
            return create();
        }

        /**
         * The covariant return type lets code holding this Builder get a SharepointRoleDefinition
         * without a cast, while still overriding the base builder's create.
         */
        @Override
        public SharepointRoleDefinition create() {
            return new SharepointRoleDefinition(
                id,
                name,
                description,
                objectIdentity,
                basePermissions,
                hidden,
                order,
                roleTypeKind
            );
        }
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and a null prints as null inside them, e.g.
        // name='null'; basePermissions is rendered by its own toString, or as null.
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
