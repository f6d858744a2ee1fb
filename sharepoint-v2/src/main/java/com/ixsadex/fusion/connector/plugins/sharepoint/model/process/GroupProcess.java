/*
 * Holds an immutable request for one site-collection group: its numeric groupId and a delete flag,
 * on top of the web-application and site-collection location kept by BaseProcess. Callers set the
 * public fields of the nested Builder, which also inherits the location fields, and then call
 * create(). create() stamps the type name from SharepointObjectType.GROUP, so a builder-made
 * instance never carries a caller-chosen type. The public constructor takes any type string.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class GroupProcess extends BaseProcess {

    private final Integer groupId;
    /**
     * Boxed flag. Through the builder it is false unless set, but the public constructor also
     * accepts null here.
     */
    private final Boolean delete;

    public GroupProcess(String webApplicationUrl,
                        String sharepointType,
                        String siteCollectionUrl,
                        String siteCollectionObjectIdentity,
                        Integer groupId,
                        Boolean delete) {
        super(webApplicationUrl, sharepointType, siteCollectionUrl, siteCollectionObjectIdentity);
        this.groupId = groupId;
        this.delete = delete;
    }

    public Integer getGroupId() {
        return groupId;
    }

    public Boolean getDelete() {
        return delete;
    }

    public static class Builder extends BaseProcess.Builder {

        public Integer groupId;
        /**
         * Defaults to false, so a builder that never sets it yields a non-deletion request instead
         * of a null flag. groupId has no default and stays null.
         */
        public Boolean delete = false;

        @Override
        public GroupProcess create() {
            return new GroupProcess(
                    webApplicationUrl,
                    SharepointObjectType.GROUP.getName(),
                    siteCollectionUrl,
                    siteCollectionObjectIdentity,
                    groupId,
                    delete
            );
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GroupProcess{");
        sb.append("webApplicationUrl='").append(webApplicationUrl).append('\'');
        sb.append(", siteCollectionUrl='").append(siteCollectionUrl).append('\'');
        sb.append(", siteCollectionObjectIdentity='").append(siteCollectionObjectIdentity).append('\'');
        // Numeric and boolean values are quoted like strings. For example, groupId 7 with delete
        // false prints as groupId='7', delete='false', and a null id prints as groupId='null'.
        sb.append(", groupId='").append(groupId).append('\'');
        sb.append(", delete='").append(delete).append('\'');
        sb.append('}');
        return sb.toString();
    }

}
