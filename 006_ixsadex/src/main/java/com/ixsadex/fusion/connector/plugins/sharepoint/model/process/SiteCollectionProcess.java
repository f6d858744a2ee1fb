/*
 * Describes one site collection to process, adding a change token and two Boolean flags to the
 * base web application and site collection values. The nested Builder collects these in public
 * fields. Its create() passes them positionally with the SITE_COLLECTION type name fixed, so a
 * caller cannot choose the type through the builder.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class SiteCollectionProcess extends BaseProcess {

    /**
     * Passed through unchanged, and null when the builder's changeToken was left unset.
     */
    protected final String changeToken;

    protected final Boolean fetchChildren;

    protected final Boolean fetchACLs;

    /**
     * The three extra arguments follow the base four in the order changeToken, fetchChildren,
     * fetchACLs. The two Booleans share a type, so swapping them would still compile.
     */
    public SiteCollectionProcess(String webApplicationUrl,
                                 String sharepointType,
                                 String siteCollectionUrl,
                                 String siteCollectionObjectIdentity,
                                 String changeToken,
                                 Boolean fetchChildren,
                                 Boolean fetchACLs) {

        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);

        this.changeToken = changeToken;
        this.fetchChildren = fetchChildren;
        this.fetchACLs = fetchACLs;
    }

    public String getChangeToken() {
        return changeToken;
    }

    public Boolean getFetchChildren() {
        return fetchChildren;
    }

    public Boolean getFetchACLs() {
        return fetchACLs;
    }

    public static class Builder extends BaseProcess.Builder {

        public String changeToken;

        public Boolean fetchChildren;

        public Boolean fetchACLs;

        @Override
        public SiteCollectionProcess create() {
            return new SiteCollectionProcess(
                    webApplicationUrl,
                    SharepointObjectType.SITE_COLLECTION.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    changeToken,
                    fetchChildren,
                    fetchACLs);
        }
    }

    @Override
    public String toString() {
        // The output includes the change token and both flags but not the sharepoint type.
        return "SiteCollectionProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", changeToken='" + changeToken + '\'' +
                ", fetchChildren='" + fetchChildren + '\'' +
                ", fetchACLs='" + fetchACLs + '\'' +
                '}';
    }
}
