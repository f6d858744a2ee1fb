/*
 * Immutable request to process one SharePoint group inside a site collection. It carries a group
 * id and a delete flag, and BaseProcess holds the web application and site collection coordinates.
 * Callers fill the public fields of Builder and call create(), which sets the type name to the
 * GROUP entry of SharepointObjectType.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.process;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointObjectType;

public class GroupProcess extends BaseProcess {

    private final Integer groupId;
    /**
     * Boxed, so a direct constructor call may store null; only Builder supplies false by default.
     */
    private final Boolean delete;

    public GroupProcess(String webApplicationUrl,
                        String sharepointType,
                        String siteCollectionUrl,
                        String siteCollectionObjectIdentity,
                        Integer groupId,
                        Boolean delete) {
        super(webApplicationUrl,
            sharepointType,
            siteCollectionUrl,
            siteCollectionObjectIdentity);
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
         * Defaults to false, so a builder that never sets this field produces a request that does
         * not delete.
         */
        public Boolean delete = false;

        @Override
        public GroupProcess create() {
            // The type name comes from the enum rather than a builder field, so every instance
            // made by the builder reports the group type.
            return new GroupProcess(
                    webApplicationUrl,
                    SharepointObjectType.GROUP.getName(),
                siteCollectionUrl,
                siteCollectionObjectIdentity,
                groupId,
                delete);
        }
    }

    @Override
    public String toString() {
        // Leaves out sharepointType, and wraps groupId and delete in quotes even though they are
        // not strings.
        return "GroupProcess{" +
            "webApplicationUrl='" + webApplicationUrl + '\'' +
            ", siteCollectionUrl='" + siteCollectionUrl + '\'' +
            ", siteCollectionObjectIdentity='" + siteCollectionObjectIdentity + '\'' +
            ", groupId='" + groupId + '\'' +
            ", delete='" + delete + '\'' +
            '}';
    }
}
