/*
 * Holds the term sets of a response and returns them as a list that is never null.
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
public class TaxonomyTermSetCollection extends ObjectType {
    /**
     * Fills from "termSets" or "_Child_Items_"; the field itself may be null when neither key is
     * present.
     */
    @JsonProperty("termSets")
    @JsonAlias({"_Child_Items_"})
    public List<TaxonomyTermSet> termSets;

    /**
     * Returns the deserialized list as is when present, and an empty immutable list when it is
     * null.
     */
    public List<TaxonomyTermSet> taxonomyTermSets() {
        if (termSets == null) {
            return Collections.emptyList();
        }
        return termSets;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("termSets", termSets)
                .toString();
    }
}
