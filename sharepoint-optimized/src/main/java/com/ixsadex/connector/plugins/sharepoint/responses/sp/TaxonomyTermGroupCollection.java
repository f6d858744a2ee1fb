/*
 * Holds the term groups of a response; taxonomyTermGroups() returns them and never returns null,
 * which TaxonomyTermStore relies on.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class TaxonomyTermGroupCollection extends ObjectType {
    /**
     * Public and possibly null; read through taxonomyTermGroups() to get the empty-list fallback.
     * Fills from "termGroups" or "_Child_Items_".
     */
    @JsonProperty("termGroups")
    @JsonAlias({"_Child_Items_"})
    public List<TaxonomyTermGroup> termGroups;

    /**
     * Returns the field itself when set, and an empty immutable list otherwise.
     */
    public List<TaxonomyTermGroup> taxonomyTermGroups() {
        if (termGroups == null) {
            return Collections.emptyList();
        }
        return termGroups;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("termGroups", termGroups)
                .toString();
    }
}
