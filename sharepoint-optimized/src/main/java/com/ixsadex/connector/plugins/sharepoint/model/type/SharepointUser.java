/*
 * SharePoint user principal that adds group membership and a guest marker to the base security
 * object. Groups accumulate through addGroup in a list that getGroups hands out directly, so
 * callers see and can change that same list. isGuest combines a login-name test with the flag set
 * through setGuestByFlag.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.google.common.collect.Lists;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class SharepointUser extends SharepointSecurityObject {
    List<SharepointGroup> groups = Lists.newArrayList();
    private boolean guestByFlag;

    protected SharepointUser(String id, String loginName, String title, SharepointPrincipalType principalType, boolean isSiteAdmin, Integer userId) {
        super(id, loginName, title, principalType, isSiteAdmin, userId);
    }

    public static class Builder extends SharepointSecurityObject.Builder {
        public Integer userId;

        @Override
        public SharepointUser create() {
            return new SharepointUser(this.id, this.loginName, this.title, this.principalType, this.isSiteAdmin, this.userId);
        }
    }


    @Override
    public String toString() {
        // Groups and the guest flag are left out of this text.
        return "SharepointUser{" +
                "id='" + id + '\'' +
                ", loginName='" + loginName + '\'' +
                ", title='" + title + '\'' +
                ", principalType='" + principalType + '\'' +
                ", isSiteAdmin='" + isSiteAdmin + '\'' +
                ", objectId='" + objectId + '\'' +
                '}';
    }


    public boolean isGuest() {
        // The match ignores letter case, so #EXT# also counts. containsIgnoreCase returns false
        // for a null loginName, so such a user is a guest only when the flag is set.
        return StringUtils.containsIgnoreCase(this.loginName, "#ext#") || guestByFlag;
    }

    public boolean isGuestByFlag() {
        return guestByFlag;
    }

    public void setGuestByFlag(boolean guestByFlag) {
        this.guestByFlag = guestByFlag;
    }

    public void addGroup(SharepointGroup group) {
        this.groups.add(group);
    }

    public List<SharepointGroup> getGroups() {
        return groups;
    }
}
