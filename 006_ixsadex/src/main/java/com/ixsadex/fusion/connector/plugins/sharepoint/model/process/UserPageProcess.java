/*
 * Process description for user pages: the base web application and site collection values plus a
 * fetchChildren flag. It is built through the nested Builder, whose create() fixes the USER_PAGE
 * type name.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class UserPageProcess extends BaseProcess {

    /**
     * Unlike the matching fields in the other process classes, this one is not final, though only
     * the constructor assigns it here.
     */
    protected Boolean fetchChildren;

    public UserPageProcess(String webApplicationUrl,
                           String sharepointType,
                           String siteCollectionUrl,
                           String siteCollectionObjectIdentity,
                           Boolean fetchChildren) {

        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);

        this.fetchChildren = fetchChildren;
    }

    public Boolean getFetchChildren() {
        return fetchChildren;
    }

    public static class Builder extends BaseProcess.Builder {

        /**
         * Starts as null. Without an explicit value, the built object's getFetchChildren() returns
         * null rather than false.
         */
        public Boolean fetchChildren;

        @Override
        public UserPageProcess create() {
            return new UserPageProcess(webApplicationUrl,
                    SharepointObjectType.USER_PAGE.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    fetchChildren);
        }
    }

    @Override
    public String toString() {
        return "UserPageProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", fetchChildren='" + fetchChildren + '\'' +
                '}';
    }
}
