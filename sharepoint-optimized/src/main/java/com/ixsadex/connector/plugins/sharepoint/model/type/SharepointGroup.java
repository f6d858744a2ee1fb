/*
 * A SharePoint group as a security principal carrying its member users. The builder's create
 * passes its public fields to the private constructor, and the constructor maps the group id onto
 * the inherited objectId.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;

import java.util.List;

public class SharepointGroup extends SharepointSecurityObject {
    private final List<SharepointUser> users;

    /**
     * Always passes false as isSiteAdmin and stores groupId as objectId, so getObjectId returns
     * the group id.
     */
    private SharepointGroup(String id, String loginName, String title, SharepointPrincipalType principalType, List<SharepointUser> users,
        Integer groupId) {
        super(id, loginName, title, principalType, false, groupId);
        this.users = users;
    }

    public List<SharepointUser> getUsers() {
        return users;
    }

    /**
     * create reads the inherited id, loginName, title and principalType plus the two fields below;
     * the inherited isSiteAdmin field is ignored.
     */
    public static class Builder extends SharepointSecurityObject.Builder {
        public List<SharepointUser> users;
        public Integer groupId;

        @Override
        public SharepointGroup create() {
            return new SharepointGroup(
                this.id,
                this.loginName,
                this.title,
                this.principalType,
                this.users,
                this.groupId
            );
        }
    }

    /**
     * Prints users through the list's own toString and leaves out isSiteAdmin, which is always
     * false for a group.
     */
    @Override
    public String toString() {
        return "SharepointGroup{" +
            "id='" + id + '\'' +
            ", loginName='" + loginName + '\'' +
            ", title='" + title + '\'' +
            ", principalType='" + principalType + '\'' +
            ", objectId='" + objectId + '\'' +
            ", users='" + users + '\'' +
            '}';
    }
}
