/*
 * Jackson wrapper for the "_Child_Items_" array of webs; webs() returns an empty list when the
 * array is absent, and Web.children() reads through it.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.List;

public class WebCollection extends ObjectType {
    // list of SP.Web
    @JsonProperty(value = "_Child_Items_")
    private List<Web> webs;

    private WebCollection() {
    }

    public List<Web> webs() {
    	if (webs == null) {
    		return Collections.emptyList();
    	}
        return webs;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("webs", webs)
                .toString();
    }
}
