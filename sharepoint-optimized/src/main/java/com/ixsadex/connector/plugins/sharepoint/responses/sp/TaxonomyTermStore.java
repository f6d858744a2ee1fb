/*
 * Models a term store that contains a collection of term groups. taxonomyTermGroup() reaches
 * through that nested collection and returns its groups as a list that is never null.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TaxonomyTermStore extends ObjectType {
    /**
     * Represents a term store
     */
    @JsonProperty("objectIdentity")
    @JsonAlias({"_ObjectIdentity_"})
    public String objectIdentity;

    @JsonProperty("spId")
    @JsonAlias({"Id"})
    public SPId spId;

    /**
     * A collection object rather than a list, so reading the groups takes two steps, each of which
     * may be missing.
     */
    public TaxonomyTermGroupCollection groups;

    /**
     * Gives an empty list when groups is null; when groups exists but its list is null,
     * taxonomyTermGroups() supplies the empty list.
     */
    public List<TaxonomyTermGroup> taxonomyTermGroup() {
        if (groups == null) {
            return Collections.emptyList();
        }
        return groups.taxonomyTermGroups();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("spId", spId)
                .add("groups", groups)
                .toString();
    }
}
