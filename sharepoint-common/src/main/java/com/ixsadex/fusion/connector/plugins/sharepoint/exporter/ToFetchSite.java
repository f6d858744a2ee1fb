/*
 * Describes one SharePoint site to fetch: its web application and site collection, the object
 * identities of its parent sites, the site model, where it inherits roles from, and flags that say
 * whether children and ACLs are fetched. The short constructor leaves both flags true and
 * whenChanged null, while the long one sets every field. toString prints all fields for logging.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointSite;

import java.util.Optional;
import java.util.Set;

public class ToFetchSite extends ToFetchBase {
    public String webApplicationUrl;
    public String siteCollectionUrl;
    public String siteCollectionObjectIdentity;
    /**
     * The caller's own Set reference is stored with no copy made, so later changes to that set are
     * seen here.
     */
    public Set<String> parentSiteObjectIdentities;
    public SharepointSite site;
    /**
     * Field initializers run before either constructor body, so these true defaults survive only
     * in the short constructor. The long constructor overwrites them with its arguments.
     */
    public boolean fetchChildren = true;
    public boolean fetchAcls = true;
    public Long whenChanged;
    /**
     * This is an Optional field, so toString renders it as Optional.empty or Optional[value].
     */
    public Optional<String> inheritsRolesFrom;

    public ToFetchSite(
            String webApplicationUrl,
            String siteCollectionUrl,
            String siteCollectionObjectIdentity,
            Set<String> parentSiteObjectIdentities,
            SharepointSite site,
            Optional<String> inheritsRolesFrom
    ) {
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.site = site;
        this.inheritsRolesFrom = inheritsRolesFrom;
    }

    public ToFetchSite(
            String webApplicationUrl,
            String siteCollectionUrl,
            String siteCollectionObjectIdentity,
            Set<String> parentSiteObjectIdentities,
            SharepointSite site,
            Optional<String> inheritsRolesFrom,
            boolean fetchChildren,
            boolean fetchAcls,
            Long whenChanged
    ) {
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.site = site;
        this.inheritsRolesFrom = inheritsRolesFrom;
        this.fetchChildren = fetchChildren;
        this.fetchAcls = fetchAcls;
        this.whenChanged = whenChanged;
    }

    @Override
    public String toString() {
        return "ToFetchSite{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
                ", site=" + site +
                ", fetchChildren=" + fetchChildren +
                ", fetchAcls=" + fetchAcls +
                ", whenChanged=" + whenChanged +
                ", inheritsRolesFrom=" + inheritsRolesFrom +
                '}';
    }
}
