/*
 * Represents a SharePoint group principal together with its member users. Builder.create() passes
 * the builder's public fields to a private constructor. That constructor forwards the id, login
 * name, title, principal type and group id to SharepointSecurityObject with a fixed false, and
 * keeps the user list reference as given.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.ixsadex.fusion.connector.plugins.sharepoint.type.SharepointPrincipalType;

import java.util.List;

public class SharepointGroup extends SharepointSecurityObject {

  private final List<SharepointUser> users;

  private SharepointGroup(String id, String loginName, String title,
                          SharepointPrincipalType principalType,
                          List<SharepointUser> users, Integer groupId) {
    // The fixed false fills the superclass slot between principalType and groupId for every group.
    super(id, loginName, title, principalType, false, groupId);
    this.users = users;
  }


  public List<SharepointUser> getUsers() {
    return users;
  }

  /**
   * Inherits id, loginName, title and principalType from the parent builder and adds the member
   * list and group id.
   */
  public static class Builder extends SharepointSecurityObject.Builder {
    public List<SharepointUser> users;
    public Integer groupId;

    @Override
    public SharepointGroup create() {
      return new SharepointGroup(id, loginName, title, principalType, users, groupId);
    }
  }


  @Override
  public String toString() {
    // users is rendered with List.toString, so each member's own toString appears inside the
    // quotes; objectId is an inherited field.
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
