/*
 * Identifies a single user within a site collection by a numeric id, with a flag that marks the
 * user for deletion. The nested Builder's create() supplies the USER type name and forwards the
 * rest.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class UserProcess extends BaseProcess {

    /**
     * Private, unlike the protected fields of the sibling process classes, so subclasses must read
     * it through getUserId().
     */
    private final Integer userId;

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

    public static class Builder extends BaseProcess.Builder  {

        public Integer userId;

        /**
         * Defaults to false, so a builder used without setting delete yields a non-null false.
         * userId, by contrast, stays null if it is never set.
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
                    delete);
        }
    }

    @Override
    public String toString() {
        return "UserProcess{" +
                "webApplicationUrl='" + webApplicationUrl + '\'' +
                ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
                ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
                ", userId='" + userId + '\'' +
                ", delete='" + delete + '\'' +
                '}';
    }
}
