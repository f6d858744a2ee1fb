/*
 * Abstract base for SharePoint principals, holding the identifier, login name, title, principal
 * type, site-admin flag and a numeric object id. Concrete subclasses construct it through the
 * protected constructor. The fields are protected and non-final, so subclasses can change them
 * after construction.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;

public abstract class SharepointSecurityObject extends BaseModel {
    protected String id;
    protected String loginName;
    protected String title;
    protected SharepointPrincipalType principalType;
    protected boolean isSiteAdmin;
    /**
     * Boxed, so it can be null. The shared Builder has no field for it, so each concrete builder
     * must supply it.
     */
    protected Integer objectId;

    protected SharepointSecurityObject(String id, String loginName, String title, SharepointPrincipalType principalType, boolean isSiteAdmin, Integer objectId) {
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
     * isSiteAdmin is primitive and defaults to false when unset; the other builder fields default
     * to null.
     */
    public static abstract class Builder extends BaseModel.Builder {
        public String id;
        public String loginName;
        public String title;
        public SharepointPrincipalType principalType;
        public boolean isSiteAdmin;

    }

    /**
     * Prints the fixed label SharepointSecurityObject for every subclass that does not override
     * it.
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
