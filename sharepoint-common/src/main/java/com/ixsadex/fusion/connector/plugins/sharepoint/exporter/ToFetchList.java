/*
 * Describes one SharePoint list waiting to be fetched, together with the web application, site
 * collection and site that contain it, the identities of its parent sites and, if given, the
 * identity it inherits role assignments from. The list object is carried without its metadata. Two
 * flags choose whether its children and its access control lists are fetched as well, and an
 * optional timestamp records a change time. All fields are public and mutable, so whoever holds an
 * instance may adjust them after construction.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.exporter;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointList;

import java.util.Optional;
import java.util.Set;

public class ToFetchList extends ToFetchBase {
    public String webApplicationUrl;
    public String siteCollectionUrl;
    public String siteCollectionObjectIdentity;
    /**
     * Object identities of the sites above this list's site; as a set it holds each identity once.
     */
    public Set<String> parentSiteObjectIdentities;
    public String siteUrl;
    public String siteObjectIdentity;
    public String siteServerRelativeUrl;
    /**
     * An empty Optional means no identity was given to inherit role assignments from.
     */
    public Optional<String> inheritsRolesFrom;
    public SharepointList listWithoutMetadata;
    /**
     * Both flags default to true, so the shorter constructor asks for children and ACLs to be
     * fetched.
     */
    public boolean fetchChildren = true;
    public boolean fetchAcls = true;
    /**
     * Stays null unless the full constructor supplies it.
     */
    public Long whenChanged;

    public ToFetchList(String webApplicationUrl,
                       String siteCollectionUrl,
                       String siteCollectionObjectIdentity,
                       Set<String> parentSiteObjectIdentities,
                       String siteUrl,
                       String siteObjectIdentity,
                       String siteServerRelativeUrl,
                       Optional<String> inheritsRolesFrom,
                       SharepointList listWithoutMetadata) {
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.siteUrl = siteUrl;
        this.siteObjectIdentity = siteObjectIdentity;
        this.siteServerRelativeUrl = siteServerRelativeUrl;
        this.inheritsRolesFrom = inheritsRolesFrom;
        this.listWithoutMetadata = listWithoutMetadata;
    }

    /**
     * Full form, for callers that skip children or ACLs or know a change time; passing true, true
     * and null gives the same state as the shorter constructor.
     */
    public ToFetchList(String webApplicationUrl,
                       String siteCollectionUrl,
                       String siteCollectionObjectIdentity,
                       Set<String> parentSiteObjectIdentities,
                       String siteUrl,
                       String siteObjectIdentity,
                       String siteServerRelativeUrl,
                       Optional<String> inheritsRolesFrom,
                       SharepointList listWithoutMetadata,
                       boolean fetchChildren,
                       boolean fetchAcls,
                       Long whenChanged) {
        this.webApplicationUrl = webApplicationUrl;
        this.siteCollectionUrl = siteCollectionUrl;
        this.siteCollectionObjectIdentity = siteCollectionObjectIdentity;
        this.parentSiteObjectIdentities = parentSiteObjectIdentities;
        this.siteUrl = siteUrl;
        this.siteObjectIdentity = siteObjectIdentity;
        this.siteServerRelativeUrl = siteServerRelativeUrl;
        this.inheritsRolesFrom = inheritsRolesFrom;
        this.listWithoutMetadata = listWithoutMetadata;
        this.fetchChildren = fetchChildren;
        this.fetchAcls = fetchAcls;
        this.whenChanged = whenChanged;
    }


    /**
     * Prints every field, including the list object through its own toString.
     */
    @Override
    public String toString() {
        return "ToFetchList{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", parentSiteObjectIdentities=" + parentSiteObjectIdentities +
                ", siteUrl='" + siteUrl + '\'' +
                ", siteObjectIdentity='" + siteObjectIdentity + '\'' +
                ", siteServerRelativeUrl='" + siteServerRelativeUrl + '\'' +
                ", inheritsRolesFrom=" + inheritsRolesFrom +
                ", listWithoutMetadata=" + listWithoutMetadata +
                ", fetchChildren=" + fetchChildren +
                ", fetchAcls=" + fetchAcls +
                ", whenChanged=" + whenChanged +
                '}';
    }
}
