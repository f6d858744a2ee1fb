/*
 * Models one file entry from a SharePoint response as public fields that Jackson fills by name,
 * with Guava's toStringHelper rendering every field for logs. Each field is read from either the
 * SharePoint-style key in its alias (for example "Name") or a prefixed key (for example
 * "fileName"), and serialization writes the prefixed key. The two timestamps are read but left out
 * of serialized output. The class has no behaviour beyond holding the values.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPObjectIdentity;

public class SPFile extends ObjectType {
    /**
     * Deserialization accepts "_ObjectType_" or "fileObjectType"; serialization always writes
     * "fileObjectType", so output keys stay distinct from the keys of a folder or list serialized
     * alongside.
     */
    @JsonProperty(value = "fileObjectType")
    @JsonAlias({"_ObjectType_"})
    public String objectType;

    @JsonProperty(value = "fileObjectIdentity")
    @JsonAlias({"_ObjectIdentity_"})
    public SPObjectIdentity objectIdentity;

    @JsonProperty(value = "fileUniqueId")
    @JsonAlias("UniqueId")
    public SPId uniqueId;

    /**
     * WRITE_ONLY means Jackson only sets this when reading JSON and never writes it out, so a
     * re-serialized SPFile carries no creation time.
     */
    @JsonProperty(value = "fileTimeCreated", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("TimeCreated")
    public SPDate timeCreated;

    /**
     * Read-only from JSON like timeCreated; it is dropped when the object is serialized again.
     */
    @JsonProperty(value = "fileTimeLastModified", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("TimeLastModified")
    public SPDate timeLastModified;

    @JsonProperty(value = "fileName")
    @JsonAlias("Name")
    public String name;

    /**
     * Boxed Integer, so a missing "Length" stays null rather than 0.
     */
    @JsonProperty(value = "fileLength")
    @JsonAlias("Length")
    public Integer length;

    @JsonProperty(value = "fileTitle")
    @JsonAlias("Title")
    public String title;

    @JsonProperty(value = "fileMajorVersion")
    @JsonAlias("MajorVersion")
    public Integer majorVersion;

    /**
     * Boxed Boolean: null means the key was absent, which callers must tell apart from false.
     */
    @JsonProperty(value = "fileExists")
    @JsonAlias("Exists")
    public Boolean exists;

    @JsonProperty(value = "fileServerRelativeUrl")
    @JsonAlias("ServerRelativeUrl")
    public String serverRelativeUrl;

    @JsonProperty(value = "fileLinkingUrl")
    @JsonAlias("LinkingUrl")
    public String linkingUrl;

    @JsonProperty(value = "fileMinorVersion")
    @JsonAlias("MinorVersion")
    public Integer minorVersion;

    @JsonProperty(value = "fileContentTag")
    @JsonAlias("ContentTag")
    public String contentTag;

    @JsonProperty(value = "fileLevel")
    @JsonAlias("Level")
    public Integer level;

    @JsonProperty(value = "fileUIVersionLabel")
    @JsonAlias("UIVersionLabel")
    public String uIVersionLabel;

    /**
     * Held as the raw integer from the response; no mapping to a named state happens here.
     */
    @JsonProperty(value = "fileCheckOutType")
    @JsonAlias("CheckOutType")
    public Integer checkOutType;

    @JsonProperty(value = "fileCheckInComment")
    @JsonAlias("CheckInComment")
    public String checkInComment;

    @JsonProperty(value = "fileUIVersion")
    @JsonAlias("UIVersion")
    public Integer uIVersion;

    @JsonProperty(value = "fileCustomizedPageStatus")
    @JsonAlias("CustomizedPageStatus")
    public Integer customizedPageStatus;

    @JsonProperty(value = "fileETag")
    @JsonAlias("ETag")
    public String eTag;

    @JsonProperty(value = "fileIrmEnabled")
    @JsonAlias("IrmEnabled")
    public Boolean irmEnabled;

    /**
     * Lists every field in declaration order; nested objects appear through their own toString.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectType", objectType)
                .add("objectIdentity", objectIdentity)
                .add("uniqueId", uniqueId)
                .add("timeCreated", timeCreated)
                .add("timeLastModified", timeLastModified)
                .add("name", name)
                .add("length", length)
                .add("title", title)
                .add("majorVersion", majorVersion)
                .add("exists", exists)
                .add("serverRelativeUrl", serverRelativeUrl)
                .add("linkingUrl", linkingUrl)
                .add("minorVersion", minorVersion)
                .add("contentTag", contentTag)
                .add("level", level)
                .add("uIVersionLabel", uIVersionLabel)
                .add("checkOutType", checkOutType)
                .add("checkInComment", checkInComment)
                .add("uIVersion", uIVersion)
                .add("customizedPageStatus", customizedPageStatus)
                .add("eTag", eTag)
                .add("irmEnabled", irmEnabled)
                .toString();
    }
}
