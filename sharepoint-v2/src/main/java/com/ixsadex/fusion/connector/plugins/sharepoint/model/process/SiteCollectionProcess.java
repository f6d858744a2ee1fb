/*
 * Holds an immutable request for a whole site collection: a change token and
 * fetchChildren/fetchACLs flags, alongside the web-application and site-collection location from
 * BaseProcess. The nested Builder's create() fixes the type to
 * SharepointObjectType.SITE_COLLECTION and forwards its public fields in constructor order. The
 * object exposes them only through getters, and its fields are final.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class SiteCollectionProcess extends BaseProcess {

    /**
     * Passed through unchanged. The builder gives it no default, so it is null unless set.
     */
    protected final String changeToken;

    /**
     * Both flags are boxed and default to null on the builder rather than false, unlike the delete
     * flag of GroupProcess and UserProcess. Callers unboxing them must handle null.
     */
    protected final Boolean fetchChildren;
    protected final Boolean fetchACLs;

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
                    fetchACLs
            );
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("SiteCollectionProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        // Every value, including the boolean flags, is quoted, so an unset token prints as
        // changeToken='null'.
        sb.append(", changeToken='").append(changeToken).append('\'');
        sb.append(", fetchChildren='").append(fetchChildren).append('\'');
        sb.append(", fetchACLs='").append(fetchACLs).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
