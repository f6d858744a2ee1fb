/*
 * Models a SharePoint folder read from JSON, and is also the type of SPList.rootFolder. Only
 * objectIdentity has an explicit mapping; the other public fields bind to JSON keys spelled
 * exactly like the field names. toString renders every field.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.ChangedTokenObjectIdentity;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

/**
 * The private no-argument constructor means no other class can create a folder with new; instances
 * come from deserialization.
 */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SPFolder extends ObjectType {
    /**
     * Reads "_ObjectIdentity_" or "objectIdentity" into ChangedTokenObjectIdentity, a different
     * type from the SPObjectIdentity used by SPFile and SPList.
     */
    @JsonProperty(value = "objectIdentity")
    @JsonAlias({"_ObjectIdentity_"})
    public ChangedTokenObjectIdentity objectIdentity;

    public String welcomePage;

    public Boolean isWOPIEnabled;

    public Boolean exists;

    /**
     * Capitalized so the field name itself matches a "ItemCount" key, since this field has no
     * alias.
     */
    public Integer ItemCount;

    /**
     * Typed Object, so Jackson keeps whatever JSON value arrives as a generic map, list, string,
     * number, boolean or null.
     */
    public Object progID;

    public String serverRelativeUrl;

    public SPDate timeCreated;

    public SPDate timeLastModified;

    public SPId uniqueId;

    public String name;

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("welcomePage", welcomePage)
                .add("isWOPIEnabled", isWOPIEnabled)
                .add("exists", exists)
                .add("ItemCount", ItemCount)
                .add("progID", progID)
                .add("serverRelativeUrl", serverRelativeUrl)
                .add("timeCreated", timeCreated)
                .add("timeLastModified", timeLastModified)
                .add("uniqueId", uniqueId)
                .add("name", name)
                .toString();
    }
}
