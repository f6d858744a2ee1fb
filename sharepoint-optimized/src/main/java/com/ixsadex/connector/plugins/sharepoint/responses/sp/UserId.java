/*
 * Holds a user's name identifier and its issuer as plain public fields, rendered together by
 * toString.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.google.common.base.MoreObjects;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class UserId extends ObjectType {

    /**
     * Bound by Jackson's default field naming, so the JSON key must be spelled "nameId" exactly.
     */
    public String nameId;

    public String nameIdIssuer;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("nameId", nameId)
                .add("nameIdIssuer", nameIdIssuer)
                .toString();
    }
}
