/*
 * Holds an immutable request for a single site-collection user: a numeric userId and whether it is
 * to be deleted, on top of the web-application and site-collection location kept by BaseProcess.
 * The nested Builder's create() fixes the type to SharepointObjectType.USER, so builder callers
 * set only the location, the id and the flag.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class UserProcess extends BaseProcess {

    private final Integer userId;
    /**
     * Boxed flag. The builder defaults it to false, but the public constructor accepts null.
     */
    private final Boolean delete;

    public UserProcess(String webApplicationUrl,
                       String sharepointType,
                       String siteCollectionUrl,
                       String siteCollectionObjectIdentity,
                       Integer userId,
                       Boolean delete) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
        this.userId = userId;
        this.delete = delete;
    }

    public Integer getUserId() {
        return userId;
    }

    public Boolean getDelete() {
        return delete;
    }

    public static class Builder extends BaseProcess.Builder {

        public Integer userId;
        /**
         * Defaults to false, so a builder used without setting it builds a non-deletion request.
         * userId has no default and stays null.
         */
        public Boolean delete = false;

        @Override
        public UserProcess create() {
            return new UserProcess(
                    webApplicationUrl,
                    SharepointObjectType.USER.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    userId,
                    delete
            );
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        // Numbers and booleans are quoted too. For example, userId 12 with delete true prints as
        // userId='12', delete='true'.
        sb.append(", userId='").append(userId).append('\'');
        sb.append(", delete='").append(delete).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
