/*
 * Wraps a list of taxonomy terms read from a response and exposes it as a list that is never null.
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
public class TaxonomyTermCollection extends ObjectType {

    /**
     * Fills from "taxonomyTerms" or "_Child_Items_", so both the prefixed key and the raw
     * child-items key deserialize here.
     */
    @JsonProperty("taxonomyTerms")
    @JsonAlias({"_Child_Items_"})
    private List<TaxonomyTerm> taxonomyTerms;

    /**
     * Gives an empty immutable list when the key was absent, otherwise the deserialized list
     * itself.
     */
    public List<TaxonomyTerm> taxonomyTerms() {
        if (taxonomyTerms == null) {
            return Collections.emptyList();
        }
        return taxonomyTerms;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("taxonomyTerms", taxonomyTerms)
                .toString();
    }
}
