/*
 * Holds a SharePoint group principal together with its member users. The Builder collects id,
 * login name, title, principal type, users and a numeric group id, and create() passes them to the
 * private constructor. The superclass receives a fixed false flag and the group id. Only the users
 * list is kept in this class.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;

import java.util.List;

public class SharepointGroup extends SharepointSecurityObject {
    private final List<SharepointUser> users;

    private SharepointGroup(String id,
                            String loginName,
                            String title,
                            SharepointPrincipalType principalType,
                            List<SharepointUser> users,
                            Integer groupId) {
        super(id,
                loginName,
                title,
                principalType,
                false,
                groupId);
        // The constructor keeps the builder's list reference, not a copy.
        this.users = users;
    }

    public List<SharepointUser> getUsers() {
        return users;
    }

    public static class Builder extends SharepointSecurityObject.Builder {
        public List<SharepointUser> users;
        public Integer groupId;

        @Override
        public SharepointGroup create() {
            return new SharepointGroup(
                    id,
                    loginName,
                    title,
                    principalType,
                    users,
                    groupId);
        }
    }

    @Override
    public String toString() {
        // Prints the inherited objectId and the users list. The list's own string form is wrapped
        // in single quotes. groupId is passed to the superclass and is not printed under its own
        // name.
        return "SharepointGroup{" +
                "id='" + id + '\'' +
                ", loginName='" + loginName + '\'' +
                ", title='" + title + '\'' +
                ", principalType='" + principalType + '\'' +
                ", objectId='" + objectId + '\'' +
                ", users='" + users +'\'' +
                '}';
    }
}
