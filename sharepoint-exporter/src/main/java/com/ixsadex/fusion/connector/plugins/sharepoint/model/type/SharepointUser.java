/*
 * Represents a user principal built through Builder.create(); its group memberships are attached
 * afterwards through addGroup() rather than through the Builder.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;

import java.util.List;

public class SharepointUser extends SharepointSecurityObject {

  /**
   * Starts as an empty mutable list, so it stays empty until addGroup() is called.
   */
  List<SharepointGroup> groups = Lists.newArrayList();

  protected SharepointUser(String id, String loginName, String title, SharepointPrincipalType principalType, boolean isSiteAdmin, Integer userId) {
    super(id, loginName, title, principalType, isSiteAdmin, userId);
  }

  public static class Builder extends SharepointSecurityObject.Builder {
    public Integer userId;

    @Override
    public SharepointUser create() {
      return new SharepointUser(
          id,
          loginName,
          title,
          principalType,
          isSiteAdmin,
          userId);
    }
  }

    @Override
    public String toString() {
        return "SharepointUser{" +
                "id='" + id + '\'' +
                ", loginName='" + loginName + '\'' +
                ", title='" + title + '\'' +
                ", principalType='" + principalType + '\'' +
                ", isSiteAdmin='" + isSiteAdmin + '\'' +
                ", objectId='" + objectId + '\'' +
                '}';
    }

    /**
     * Appends without checking for duplicates, so adding the same group twice lists it twice.
     */
    public void addGroup(SharepointGroup group) {
    groups.add(group);
  }

  /**
   * Returns the live list, not a copy.
   */
  public List<SharepointGroup> getGroups() {
    return groups;
  }
}
