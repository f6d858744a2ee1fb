/*
 * Holds a deserialized list of role definitions under "_Child_Items_", with the same null-to-empty
 * access as the binding collection.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp.role;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.ObjectType;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class RoleDefinitionCollection extends ObjectType {

    @JsonProperty("_Child_Items_")
    private List<RoleDefinition> roleDefinitions;

    private RoleDefinitionCollection() {
    }

    public List<RoleDefinition> roleDefinitions() {
        // Hands back the stored list directly, so changes made through it affect this object. It
        // falls back to an empty list when nothing was deserialized.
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
