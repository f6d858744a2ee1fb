/*
 * Builder-fed base for SharePoint entities, holding shared identity, location and permission data.
 * Most fields are final and set once by the constructor. The web application URL, site collection
 * URL, fetcher hostname and role-inheritance source stay mutable, so they can be filled in after
 * construction. The role-inheritance source goes in and out as Optional but is kept internally as
 * a nullable String.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.connector.plugins.sharepoint.model.common.BaseModel;

import java.io.Serializable;
import java.util.Optional;

/**
 * Serves as abstract base class for common properties of various Sharepoint entities. Concrete implementations for Sharepoint entities can
 * subclass this class.
 */
public abstract class SharepointObject extends BaseModel implements Serializable {
    /**
     * Being transient, size and hasFile are skipped by Java serialization and by Gson's default
     * rules, so after a round trip they come back null.
     */
    protected final transient Long size;
    protected final transient Boolean hasFile;
    protected String webApplicationUrl;
    protected String siteCollectionUrl;
    /**
     * Gson reads and writes this field under the key shown, not under its Java name.
     */
    @SerializedName("_lw_fetcher_hostname")
    protected String fetcherHostname;
    /**
     * Kept as a plain nullable String because java.util.Optional is not Serializable. The Optional
     * form appears only in the constructor, the getter and the setter.
     */
    protected String inheritsRolesFrom;

    protected final String id;
    protected final String objectIdentity;
    protected final String guid;
    protected final String title;
    protected final String description;
    protected final Boolean hasUniqueRoleAssignments;

    /**
     * inheritsRolesFrom must be a non-null Optional, because orElse is called on it directly;
     * Optional.empty() stores null.
     */
    protected SharepointObject(String webApplicationUrl, String siteCollectionUrl, String id, String guid, String title, String description,
        String objectIdentity, Long size, Boolean hasFile, Boolean hasUniqueRoleAssignments, Optional<String> inheritsRolesFrom) {
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.id = id;
        this.guid = guid;
        this.title = title;
        this.description = description;
        this.objectIdentity = objectIdentity;
        this.size = size;
        this.hasFile = hasFile;
        this.hasUniqueRoleAssignments = hasUniqueRoleAssignments;
        this.inheritsRolesFrom = inheritsRolesFrom.orElse(null);
    }

    public String getId() {
        return id;
    }

    public String getGuid() {
        return guid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getObjectIdentity() {
        return objectIdentity;
    }

    public String getWebApplicationUrl() {
        return webApplicationUrl;
    }

    public Long getSize() {
        return size;
    }

    public Boolean getHasFile() {
        return hasFile;
    }

    public Boolean getHasUniqueRoleAssignments() {
        return hasUniqueRoleAssignments;
    }

    public void setWebApplicationUrl(String webApplicationUrl) {
        this.webApplicationUrl = webApplicationUrl;
    }

    public void setFetcherHostname(String hostname) {
        this.fetcherHostname = hostname;
    }

    public String getFetcherHostname() {
        return fetcherHostname;
    }

    /**
     * Wraps the stored value again, so a null field yields Optional.empty() rather than null.
     */
    public Optional<String> getInheritsRolesFrom() {
        return Optional.ofNullable(this.inheritsRolesFrom);
    }

    public String getSiteCollectionUrl() {
        return siteCollectionUrl;
    }

    /**
     * Returns this so that calls can be chained after construction, for example
     * setSiteCollectionUrl(url).setInheritsRolesFrom(parent).
     */
    public SharepointObject setSiteCollectionUrl(String siteCollectionUrl) {
        this.siteCollectionUrl = siteCollectionUrl;
        return this;
    }

    /**
     * Same contract as the constructor: a null Optional throws, and an empty one clears the field.
     */
    public SharepointObject setInheritsRolesFrom(Optional<String> inheritsRolesFrom) {
        this.inheritsRolesFrom = inheritsRolesFrom.orElse(null);
        return this;
    }

    /**
     * Holds no size or hasFile, so concrete builders supply those. inheritsRolesFrom starts as
     * Optional.empty(), which lets create pass it to the constructor even when it was never set.
     */
    public static abstract class Builder extends BaseModel.Builder {
        public String webApplicationUrl;
        public String siteCollectionUrl;
        public String id;
        public String guid;
        public String title;
        public String description;
        public String objectIdentity;
        public Boolean hasUniqueRoleAssignments;
        public Optional<String> inheritsRolesFrom = Optional.empty();
    }
}
