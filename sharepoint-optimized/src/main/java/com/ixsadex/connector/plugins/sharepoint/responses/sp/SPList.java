/*
 * Models a SharePoint list and turns its raw flags and URLs into the answers the crawler needs.
 * Nullable Boolean fields are read through accessors that count null as false. The noCrawl() and
 * noCrawlCondition() methods decide whether, and why, the list is skipped. The id accessors and
 * URL accessors return "" instead of null, and the id accessors log a warning. listRelativePath()
 * prefers the nested root folder's path and falls back to trimming the default view URL.
 */
package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import static java.lang.Boolean.TRUE;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPObjectIdentity;

import java.util.Optional;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@NoArgsConstructor(access = AccessLevel.PRIVATE)
public class SPList extends ObjectType {

    /**
     * Used only by the id accessors to log the whole list, through toString, when an id cannot be
     * read.
     */
    private static final Logger logger = LoggerFactory.getLogger(SPList.class);

    /**
     * Accepts "_ObjectIdentity_" or "objectIdentity"; listObjectIdentity() reads its id.
     */
    @JsonProperty("objectIdentity")
    @JsonAlias({"_ObjectIdentity_"})
    public SPObjectIdentity objectIdentity;

    @JsonProperty(value = "objectVersion")
    @JsonAlias({"_ObjectVersion_"})
    public Integer objectVersion;

    // SP id guid of the list
    @JsonProperty(value = "spId")
    @JsonAlias({"Id"})
    public SPId spId;

    /**
     * Read from the "RootFolder" key and never serialized; listRelativePath() takes its
     * serverRelativeUrl first.
     */
    @JsonProperty(value = "RootFolder", access = JsonProperty.Access.WRITE_ONLY)
    public SPFolder rootFolder;

    // e.g. "/sites/site/Lists/List1/AllItems.aspx"
    @JsonProperty(value = "defaultViewUrl")
    @JsonAlias({"DefaultViewUrl"})
    private String defaultViewUrl;

    // e.g. "/sites/site/List1/Forms/DispForm.aspx"
    @JsonProperty(value = "defaultDisplayFormUrl")
    @JsonAlias({"DefaultDisplayFormUrl"})
    private String defaultDisplayFormUrl;

    /**
     * Private and possibly null; callers read it through enableAttachments(), which turns null
     * into false.
     */
    @JsonProperty(value = "enableAttachments")
    @JsonAlias({"EnableAttachments"})
    private Boolean enableAttachments;

    // excluded from the crawl
    @JsonProperty(value = "noCrawl")
    @JsonAlias({"NoCrawl"})
    private Boolean noCrawl;

    /**
     * Private; hasUniqueRoleAssignments() reads it with null treated as false.
     */
    @JsonProperty(value = "hasUniqueRoleAssignments")
    @JsonAlias({"HasUniqueRoleAssignments"})
    private Boolean hasUniqueRoleAssignments;

    @JsonProperty(value = "created", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("Created")
    public SPDate created;

    /**
     * Stored under the property name "modified" but filled from "LastItemModifiedDate", so the
     * JSON key and the field name differ.
     */
    @JsonProperty(value = "modified", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("LastItemModifiedDate")
    public SPDate lastItemModifiedDate;

    @JsonProperty(value = "lastItemDeletedDate", access = JsonProperty.Access.WRITE_ONLY)
    @JsonAlias("LastItemDeletedDate")
    public SPDate lastItemDeletedDate;

    public SPId defaultContentApprovalWorkflowId;

    public String parentWebUrl;

    public String documentTemplateUrl;

    public String defaultEditFormUrl;

    public String defaultNewFormUrl;

    public String description;

    /**
     * Long rather than Integer, so counts above Integer.MAX_VALUE still fit.
     */
    public Long itemCount;

    // The list is hidden on the web site and is not crawled
    public Boolean hidden;

    public Boolean isCatalog;

    public String title;

    /**
     * Primitive int, so a missing "baseType" leaves 0, and 0 is what getBaseTypes() then passes to
     * ListBaseTypes.create.
     */
    public int baseType;

    /**
     * TRUE.equals treats null and false alike, so a missing flag never throws on unboxing.
     */
    public boolean hasUniqueRoleAssignments() {
        return TRUE.equals(hasUniqueRoleAssignments);
    }

    /**
     * Reads hidden and isCatalog only, not the noCrawl field; for example, hidden=null with
     * isCatalog=TRUE gives true, while noCrawl=TRUE alone gives false.
     */
    public boolean noCrawl() {
        return TRUE.equals(hidden) || TRUE.equals(isCatalog);
    }

    /**
     * This is the accessor that reads the noCrawl field, with null counted as false.
     */
    public boolean noIndex() {
        return TRUE.equals(noCrawl);
    }

    public boolean enableAttachments() {
        return TRUE.equals(enableAttachments);
    }

    /**
     * Checks hidden first, then isCatalog, then noCrawl, and reports the first that is TRUE. For
     * example, hidden=null, isCatalog=TRUE and noCrawl=TRUE give "isCatalog=True". The result is
     * "" when none is set.
     */
    public String noCrawlCondition() {
        return TRUE.equals(hidden) ? "hidden=True" :
                TRUE.equals(isCatalog) ? "isCatalog=True" :
                TRUE.equals(noCrawl) ? "noCrawl=True" : "";
    }

    /**
     * Returns "" instead of null when the identity object is missing or its id() is empty, logging
     * a warning in either case, so callers must treat "" as "no id".
     */
    public String listObjectIdentity() {
        if (objectIdentity == null) {
            logger.warn("Problem getting the id of SP.List={}", this);
            return "";
        }
        Optional<String> optionalOI = objectIdentity.id();
        if (optionalOI.isEmpty()) {
            logger.warn("The objectIdentity of SP.List={} is not present", this);
            return "";
        } else {
            return optionalOI.get();
        }
    }

    /**
     * Same fallback as listObjectIdentity() applied to spId: a missing field or an empty id()
     * gives "" plus a warning.
     */
    public String guid() {
        if (spId == null) {
            logger.warn("Problem getting the id of SP.Web={}", this);
            return "";
        }
        Optional<String> spIdString = spId.id();
        if (spIdString.isEmpty()) {
            logger.warn("The id of SP.Web={} is not present", this);
            return "";
        } else {
            return spIdString.get();
        }
    }

    /**
     * Never returns null, so callers can concatenate or compare without a null check.
     */
    public String defaultDisplayFormUrl() {
        if (defaultDisplayFormUrl == null) {
            return "";
        } else {
            return defaultDisplayFormUrl;
        }
    }

    public String defaultViewUrl() {
        if (defaultViewUrl == null) {
            return "";
        } else {
            return defaultViewUrl;
        }
    }

    /**
     * Passes the raw int straight through, including the default 0 when the key was absent.
     */
    public ListBaseTypes getBaseTypes() {
        return ListBaseTypes.create(baseType);
    }

    // relative path /path/to/../listName
    public String listRelativePath() {
        // An empty root-folder URL counts as missing. The fallback removes every "/AllItems.aspx"
        // and "/Forms" substring. For example, "/sites/site/Lists/List1/AllItems.aspx" becomes
        // "/sites/site/Lists/List1", "/sites/site/List1/Forms/AllItems.aspx" becomes
        // "/sites/site/List1", and a null defaultViewUrl gives "".
        if (rootFolder != null && !Strings.isNullOrEmpty(rootFolder.serverRelativeUrl)) {
            return rootFolder.serverRelativeUrl;
        } else {
            return this.defaultViewUrl().replace("/AllItems.aspx", "").replace("/Forms", "");
        }
    }

    /**
     * Includes rootFolder, so a logged list also prints the whole nested folder.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("objectIdentity", objectIdentity)
                .add("objectVersion", objectVersion)
                .add("spId", spId)
                .add("parentWebUrl", parentWebUrl)
                .add("created", created)
                .add("lastItemModifiedDate", lastItemModifiedDate)
                .add("lastItemDeletedDate", lastItemDeletedDate)
                .add("description", description)
                .add("baseType", baseType)
                .add("itemCount", itemCount)
                .add("defaultContentApprovalWorkflowId", defaultContentApprovalWorkflowId)
                .add("defaultViewUrl", defaultViewUrl)
                .add("defaultDisplayFormUrl", defaultDisplayFormUrl)
                .add("enableAttachments", enableAttachments)
                .add("hidden", hidden)
                .add("isCatalog", isCatalog)
                .add("noCrawl", noCrawl)
                .add("hasUniqueRoleAssignments", hasUniqueRoleAssignments)
                .add("rootFolder", rootFolder)
                .toString();
    }
}
