/*
 * Immutable snapshot of a SharePoint site that can also hold its subsites as a tree. Only
 * Builder.create can construct one, and it forwards the shared fields to SharepointObject with
 * size fixed at 0 and hasFile fixed at false. The constructor copies guid into the serialized
 * sharepointObjectGuid field. The site-collection and parent-site identity fields come from the
 * builder and stay replaceable through setters. The subsite list is transient, so Gson leaves it
 * out of serialized output. addSites appends into that same list, so the builder must supply a
 * non-null, modifiable list.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Optional;

public class SharepointSite extends SharepointObject {
    private final Date created;
    private final Date lastItemModifiedDate;
    private final String webTemplate;
    private final String serverRelativeUrl;
    private final String welcomePage;
    private final Boolean isWOPIEnabled;
    private final Boolean noIndex;
    /**
     * The list reference is stored exactly as the builder gave it, so any other holder of that
     * list sees every addSites change.
     */
    private final transient List<SharepointSite> subSites;
    /**
     * These three fields are written under their prefixed keys; sharepointObjectGuid starts as a
     * copy of guid, while the other two come from the builder.
     */
    @SerializedName("_lw_sharepoint_oi_s")
    private String sharepointObjectGuid;
    @SerializedName("_lw_sharepoint_site_collection_oi_s")
    private String siteCollectionObjectIdentity;
    @SerializedName("_lw_sharepoint_site_oi_ss")
    private List<String> parentSiteObjectIdentities;

    /**
     * Private, so Builder.create is the only way to build a site.
     */
    private SharepointSite(String webApplicationUrl,
                           String siteCollectionUrl, String id,
                           String guid,
                           String title,
                           String description,
                           String objectIdentity,
                           String serverRelativeUrl,
                           String welcomePage,
                           Boolean isWOPIEnabled,
                           Date created,
                           Date lastItemModifiedDate,
                           String webTemplate,
                           Boolean hasUniqueRoleAssignments,
                           Optional<String> inheritsRolesFrom,
                           Boolean noIndex,
                           String siteCollectionObjectIdentity,
                           List<String> parentSiteObjectIdentities,
                           List<SharepointSite> subSites) {
        // A site has no file content of its own, so size is always 0 and hasFile is always false
        // here.
        super(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity, 0L, false, hasUniqueRoleAssignments, inheritsRolesFrom);
        this.serverRelativeUrl = serverRelativeUrl;
        this.welcomePage = welcomePage;
        this.isWOPIEnabled = isWOPIEnabled;
        this.created = created;
        this.lastItemModifiedDate = lastItemModifiedDate;
        this.webTemplate = webTemplate;
        this.subSites = subSites;
        // Starts equal to guid but is a separate field; after setSharepointObjectGuid the
        // serialized value and getGuid can differ.
        this.sharepointObjectGuid = guid;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.noIndex = noIndex;
    }

    public String getServerRelativeUrl() {
        return serverRelativeUrl;
    }

    public Date getCreated() {
        return created;
    }

    public Date getLastItemModifiedDate() {
        return lastItemModifiedDate;
    }

    public String getWebTemplate() {
        return webTemplate;
    }

    public List<SharepointSite> getSubSites() {
        return subSites;
    }

    public String getSharepointObjectGuid() {
        return sharepointObjectGuid;
    }

    public void setSharepointObjectGuid(String sharepointObjectGuid) {
        this.sharepointObjectGuid = sharepointObjectGuid;
    }

    public List<String> getParentSiteObjectIdentities() {
        return parentSiteObjectIdentities;
    }

    /**
     * Returns this for chaining with setSiteCollectionObjectIdentity.
     */
    public SharepointSite setParentSiteObjectIdentities(List<String> parentSiteObjectIdentities) {
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        return this;
    }

    public SharepointSite setSiteCollectionObjectIdentity(String siteCollectionObjectIdentity) {
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        return this;
    }

    public String getWelcomePage() {
        return welcomePage;
    }

    public Boolean getWOPIEnabled() {
        return isWOPIEnabled;
    }

    public Boolean getNoIndex() {
        return noIndex;
    }

    public String getSiteCollectionObjectIdentity() {
        return siteCollectionObjectIdentity;
    }

    /**
     * Appends to the list supplied at build time. A null subSites throws NullPointerException, and
     * an unmodifiable list such as Collections.emptyList throws UnsupportedOperationException.
     */
    public void addSites(List<SharepointSite> sites) {
        this.subSites.addAll(sites);
    }

    public static class Builder extends SharepointObject.Builder {

        public String serverRelativeUrl;
        public String welcomePage;
        public Boolean isWOPIEnabled;
        public Date created;
        public Date lastItemModifiedDate;
        public String webTemplate;
        public String siteCollectionObjectIdentity;
        public Boolean noIndex;
        public List<String> parentSiteObjectIdentities;

        /**
         * Defaults to null; set it to a mutable list if addSites will be called.
         */
        public List<SharepointSite> subSites;
        @Override
        public SharepointSite create() {
            return new SharepointSite(webApplicationUrl, siteCollectionUrl, id, guid, title, description, objectIdentity, serverRelativeUrl, welcomePage,
                    isWOPIEnabled, created, lastItemModifiedDate, webTemplate, hasUniqueRoleAssignments, inheritsRolesFrom, noIndex,
                    siteCollectionObjectIdentity, parentSiteObjectIdentities, subSites);
        }
    }

    /**
     * Prints subSites through each child's own toString, so the output covers the whole subtree
     * and grows with its size.
     */
    @Override
    public String toString() {
        return "SharepointSite{" +
                "created=" + created +
                ", lastItemModifiedDate=" + lastItemModifiedDate +
                ", webTemplate='" + webTemplate + '\'' +
                ", serverRelativeUrl='" + serverRelativeUrl + '\'' +
                ", welcomePage='" + welcomePage + '\'' +
                ", isWOPIEnabled=" + isWOPIEnabled +
                ", noIndex=" + noIndex +
                ", subSites=" + subSites +
                ", sharepointObjectGuid='" + sharepointObjectGuid + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
                '}';
    }
}
