/*
 * Pairs a member, either a user or a group, with the role definitions it holds on an object, and
 * answers whether those roles grant more than Limited Access.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.type;

import com.ixsadex.fusion.connector.plugins.sharepoint.model.common.BaseModel;

import java.util.List;

public class SharepointRoleAssignment {

  private String id;                                        // Group or User ID
  private SharepointSecurityObject member;                      // member associated with role definition
  private List<SharepointRoleDefinition> roleDefinitions;   // permissions this member has on the object

  public SharepointRoleAssignment(String id, SharepointSecurityObject member, List<SharepointRoleDefinition> roleDefinitions) {
    this.id = id;
    this.member = member;
    this.roleDefinitions = roleDefinitions;
  }

  /**
   * Returns true at the first role whose name is anything other than Limited Access, compared
   * ignoring case; a null or empty list gives false. Example: [Limited Access, Read] returns true
   * on the second entry, while [limited access] alone returns false.
   */
  public boolean hasReadRole() {
    if(roleDefinitions != null) {
      for (SharepointRoleDefinition rd : roleDefinitions) {
        // limited access is given to users with access to subsites, lists or lib items.
        if(!rd.getName().equalsIgnoreCase("Limited Access"))
          return true;
      }
    }
    return false;
  }

  public String getId() {
    return id;
  }

  public SharepointSecurityObject getMember() {
    return member;
  }

  public List<SharepointRoleDefinition> getRoleDefinitions() {
    return roleDefinitions;
  }

  public static class Builder extends BaseModel.Builder {

    public String id;
    public SharepointSecurityObject member;
    public List<SharepointRoleDefinition> roleDefinitions;

    /**
     * Passes the three builder fields straight through without checks, so a null id or member is
     * kept as is.
     */
    @Override
    public SharepointRoleAssignment create() {
      return new SharepointRoleAssignment(id, member, roleDefinitions);
    }
  }

  @Override
  public String toString() {
    return "SharepointRoleAssignment{" +
        "id=" + id +
        ", member=" + member +
        ", roleDefinitions=" + roleDefinitions +
        '}';
  }
}
