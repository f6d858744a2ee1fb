/*
 * Holds a request of type USER_PAGE for a site collection. Beyond the BaseProcess location it
 * keeps only a fetchChildren flag. The nested Builder's create() fixes the type to
 * SharepointObjectType.USER_PAGE and forwards the inherited location fields together with that
 * flag.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class UserPageProcess extends BaseProcess {

    /**
     * Boxed, so a builder that leaves it unset produces null rather than false. Callers must check
     * for null before treating it as a boolean.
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

        public Boolean fetchChildren;

        @Override
        public UserPageProcess create() {
            return new UserPageProcess(
                    webApplicationUrl,
                    SharepointObjectType.USER_PAGE.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    fetchChildren
            );
        }

    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("UserPageProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        // The flag is quoted like the strings, so an unset value prints as fetchChildren='null'.
        sb.append(", fetchChildren='").append(fetchChildren).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
