/*
 * Common base for SharePoint principals, holding an identity, login, display title, principal
 * type, site-admin flag and numeric object id, all exposed through getters.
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
   * Not set by the shared Builder; each concrete builder supplies it, as SharepointUser.Builder
   * does with its userId.
   */
  protected Integer objectId;

  protected SharepointSecurityObject(String id, String loginName, String title, SharepointPrincipalType principalType,
      boolean isSiteAdmin, Integer objectId) {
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
   * Abstract and without create(), so only subclass builders produce objects; isSiteAdmin is
   * primitive and stays false if never assigned.
   */
  public abstract static class Builder extends BaseModel.Builder {
    public String id;
    public String loginName;
    public String title;
    public SharepointPrincipalType principalType;
    public boolean isSiteAdmin;
  }

  /**
   * Subclasses may replace this format; SharepointUser does, quoting every value.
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
