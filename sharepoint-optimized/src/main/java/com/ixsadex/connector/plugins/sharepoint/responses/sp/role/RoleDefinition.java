/*
 * Deserialized role definition whose numeric id yields the input id that
 * RoleAssignment.getInbound() lists for each bound definition. The remaining fields are carried
 * for toString().
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.role;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.model.type.BasePermissions;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

public class RoleDefinition extends ObjectType {
    @JsonProperty("objectIdentity")
    @JsonAlias("_ObjectIdentity_")
    public String objectIdentity;

    public BasePermissions basePermissions;
    public String description;

    @JsonProperty("Id")
    public Integer spId;

    public String name;
    public Long order;
    public Object roleTypeKind;

    private Boolean hidden;

    private RoleDefinition() {
    }

    /**
     * A flag that indicates whether the role definition is hidden.
     *
     * @return whether the role definition is hidden.
     */
    public boolean hidden() {
        // A missing hidden value from the response counts as not hidden, so callers never see
        // null.
        return Boolean.TRUE.equals(hidden);
    }

    public String inputId() {
        // spId 5 gives "role-definition_5". A null spId is formatted as "role-definition_null",
        // because the formatter prints null arguments as the text "null".
        return String.format("role-definition_%d", spId);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("basePermissions", basePermissions)
                .add("description", description)
                .add("hidden", hidden)
                .add("spId", spId)
                .add("name", name)
                .add("order", order)
                .add("roleTypeKind", roleTypeKind)
                .toString();
    }
}
