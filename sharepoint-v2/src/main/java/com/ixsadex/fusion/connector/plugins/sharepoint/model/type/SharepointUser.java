/*
 * A user principal that also collects the groups it belongs to, added one by one after
 * construction.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;

import java.util.List;

public class SharepointUser extends SharepointSecurityObject {

  /**
   * Starts empty for every user and is not set by the builder; addGroup appends without checking
   * for duplicates, and getGroups returns this same list.
   */
  List<SharepointGroup> groups = Lists.newArrayList();

  protected SharepointUser(String id, String loginName, String title, SharepointPrincipalType principalType,
      boolean isSiteAdmin, Integer userId) {
    super(id, loginName, title, principalType, isSiteAdmin, userId);
  }

  public static class Builder extends SharepointSecurityObject.Builder {

    /**
     * Becomes the inherited objectId.
     */
    public Integer userId;

    @Override
    public SharepointUser create() {
      return new SharepointUser(id, loginName, title, principalType, isSiteAdmin, userId);
    }
  }

  /**
   * Omits groups, so printing a user does not walk its memberships.
   */
  @Override
  public String toString() {
    return "SharepointUser{" +
        "id='" + id + "'" +
        ", loginName='" + loginName + "'" +
        ", title='" + title + "'" +
        ", principalType='" + principalType + "'" +
        ", isSiteAdmin='" + isSiteAdmin + "'" +
        ", objectId='" + objectId + "'" +
        '}';
  }

  public void addGroup(SharepointGroup group) {
    this.groups.add(group);
  }

  public List<SharepointGroup> getGroups() {
    return groups;
  }
}
