/*
 * Binds group members from a JSON response and returns them through an accessor that never gives
 * null.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.connector.plugins.sharepoint.responses.sp.role.Member;

import java.util.Collections;
import java.util.List;

/**
 * The users of a group as read from "_Child_Items_".
 */
public class UserCollection extends ObjectType {

    @JsonProperty("_Child_Items_")
    private List<Member> users;

    public List<Member> users() {
        // An absent array gives an immutable empty list, so adding to the result may throw.
        return users == null ? Collections.emptyList() : users;
    }
}
