/*
 * Models one taxonomy term with its name, id and optional parent term, read from JSON. guid()
 * insists on an id, while parentGuid() returns "" when there is no parent or the parent has no id.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TaxonomyTerm extends ObjectType {

    @JsonProperty("objectIdentity")
    @JsonAlias({"_ObjectIdentity_"})
    public String objectIdentity;

    public String name;

    @JsonProperty("spId")
    @JsonAlias({"Id"})
    public SPId spId;

    /**
     * Recursive reference, so toString prints the whole parent chain up to the first null parent.
     */
    public TaxonomyTerm parent;

    /**
     * No fallback here: a null spId throws NullPointerException, and an empty id() throws
     * NoSuchElementException from orElseThrow.
     */
    public String guid() {
        return spId.id().orElseThrow();
    }

    /**
     * The two null checks only protect against a missing parent or a parent without spId; a parent
     * whose id() is empty still throws through parent.guid().
     */
    public String parentGuid() {
        if (parent == null) {
            return "";
        }
        if (parent.spId == null) {
            return "";
        }
        return parent.guid();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("name", name)
                .add("spId", spId)
                .add("parent", parent)
                .toString();
    }
}
