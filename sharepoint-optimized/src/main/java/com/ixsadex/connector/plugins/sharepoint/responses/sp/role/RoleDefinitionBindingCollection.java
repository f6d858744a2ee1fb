/*
 * Holds the role definitions bound to one role assignment, read from the "_Child_Items_" property.
 * RoleAssignment.roleDefinitions() reads them through here.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.role;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class RoleDefinitionBindingCollection extends ObjectType {
    @JsonProperty("_Child_Items_")
    private List<RoleDefinition> roleDefinitions;

    private RoleDefinitionBindingCollection() {
    }

    public List<RoleDefinition> roleDefinitions() {
        // Returns the deserialized list itself, not a copy, or an empty list when the property was
        // absent or null.
        return Optional.ofNullable(roleDefinitions)
                .orElse(Collections.emptyList());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("roleDefinitions", roleDefinitions)
                .toString();
    }
}
