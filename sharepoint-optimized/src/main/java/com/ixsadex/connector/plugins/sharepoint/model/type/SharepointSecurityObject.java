/*
 * Base for SharePoint principals such as users and groups, with identity, principal type,
 * site-admin flag and a numeric object id. Unlike SharepointObject it is not Serializable, and its
 * fields stay protected and mutable for subclasses, which set them through this constructor.
 */
package com.ixsadex.connector.plugins.sharepoint.model.type;

import com.ixsadex.connector.plugins.sharepoint.model.common.BaseModel;
import com.ixsadex.connector.plugins.sharepoint.type.SharepointPrincipalType;

public abstract class SharepointSecurityObject extends BaseModel {
    protected String id;
    protected String loginName;
    protected String title;
    protected SharepointPrincipalType principalType;
    /**
     * Only readable through isSiteAdmin(); no setter exists, so the value fixed by the subclass
     * constructor holds unless a subclass reassigns it.
     */
    protected boolean isSiteAdmin;
    /**
     * Each subclass chooses what goes here; SharepointGroup passes its builder's groupId.
     */
    protected Integer objectId;

    protected SharepointSecurityObject(String id, String loginName, String title,
        SharepointPrincipalType principalType, boolean isSiteAdmin, Integer objectId) {
        this.id = id;
        this.loginName = loginName;
        this.title = title;
        this.principalType = principalType;
        this.isSiteAdmin = isSiteAdmin;
        this.objectId = objectId;
    }

    public String getId() {
        return id;
    }

    public String getLoginName() {
        return loginName;
    }

    public String getTitle() {
        return title;
    }

    public SharepointPrincipalType getPrincipalType() {
        return principalType;
    }

    public boolean isSiteAdmin() {
        return isSiteAdmin;
    }

    public Integer getObjectId() {
        return objectId;
    }

    /**
     * Carries no objectId, so every concrete builder must add its own field for it and pass it on
     * through its constructor.
     */
    public static abstract class Builder extends BaseModel.Builder {
        public String id;
        public String loginName;
        public String title;
        public SharepointPrincipalType principalType;
        public boolean isSiteAdmin;
    }

    /**
     * SharepointGroup overrides this with its own format, so this text shows only for subclasses
     * that do not.
     */
    @Override
    public String toString() {
        return "SharepointSecurityObject{" +
            "id='" + id + '\'' +
            ", loginName='" + loginName + '\'' +
            ", title='" + title + '\'' +
            ", principalType=" + principalType +
            ", isSiteAdmin=" + isSiteAdmin +
            ", objectId=" + objectId +
            '}';
    }
}
