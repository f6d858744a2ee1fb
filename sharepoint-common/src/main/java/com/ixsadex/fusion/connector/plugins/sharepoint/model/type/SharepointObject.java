/*
 * Abstract base for the SharePoint model types that carry a location (web application and site
 * collection URLs), identity fields and role-inheritance data. Concrete subclasses pass every
 * value through the protected constructor, and their builders fill the shared fields declared in
 * the nested Builder. Most identity fields are final once constructed. The URLs, the fetcher
 * hostname and the role-inheritance source can be replaced later through setters. The
 * site-collection and role-inheritance setters return this so calls can be chained.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;

import java.util.Optional;

public abstract class SharepointObject extends BaseModel {
    /**
     * Both transient fields are skipped by Gson when serializing, so size and hasFile appear only
     * in memory; each subclass decides their values (SharepointSite always passes 0 and false).
     */
    protected final transient Long size;
    protected final transient Boolean hasFile;
    protected String webApplicationUrl;
    protected String siteCollectionUrl;
    /**
     * Never set by the constructor, so it stays null until setFetcherHostname is called; when
     * present it is written under the prefixed JSON key.
     */
    @SerializedName("_lw_fetcher_hostname")
    protected String fetcherHostname;
    /**
     * Stored exactly as passed in, with no null check, and replaceable later through
     * setInheritsRolesFrom.
     */
    protected Optional<String> inheritsRolesFrom;
    protected final String id;
    protected final String objectIdentity;
    protected final String guid;
    protected final String title;
    protected final String description;
    protected final Boolean hasUniqueRoleAssignments;

    protected SharepointObject(String webApplicationUrl,
                               String siteCollectionUrl,
                               String id,
                               String guid,
                               String title,
                               String description,
                               String objectIdentity,
                               Long size,
                               Boolean hasFile,
                               Boolean hasUniqueRoleAssignments,
                               Optional<String> inheritsRolesFrom) {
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
        this.inheritsRolesFrom = inheritsRolesFrom;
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

    public Optional<String> getInheritsRolesFrom() {
        return inheritsRolesFrom;
    }

    public String getSiteCollectionUrl() {
        return siteCollectionUrl;
    }

    /**
     * Returns this so the call can be chained with other setters.
     */
    public SharepointObject setSiteCollectionUrl(String siteCollectionUrl) {
        this.siteCollectionUrl = siteCollectionUrl;
        return this;
    }

    public SharepointObject setInheritsRolesFrom(Optional<String> inheritsRolesFrom) {
        this.inheritsRolesFrom = inheritsRolesFrom;
        return this;
    }


    /**
     * Holds only the fields every subclass shares; size and hasFile have no builder field here, so
     * each concrete builder's create supplies them.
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
        /**
         * Defaults to an empty Optional, so a builder that never sets it passes an empty Optional
         * rather than null.
         */
        public Optional<String> inheritsRolesFrom = Optional.empty();
    }
}
