/*
 * Models a taxonomy term group with its identity string, id and name, as read from JSON. guid()
 * returns the id and throws when it is absent.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TaxonomyTermGroup extends ObjectType {

    @JsonProperty("objectIdentity")
    @JsonAlias({"_ObjectIdentity_"})
    public String objectIdentity;

    @JsonProperty("spId")
    @JsonAlias({"Id"})
    public SPId spId;

    public String name;

    /**
     * Throws NullPointerException when spId is null and NoSuchElementException when id() is empty;
     * there is no "" fallback as in SPList.guid().
     */
    public String guid() {
        return spId.id().orElseThrow();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("spId", spId)
                .add("name", name)
                .toString();
    }
}
