/*
 * Builds the request body for a change query: a fluent builder collects a change token and a set
 * of on/off flags, then packs them into a Query that Gson serializes under the keys given by each
 * @SerializedName. Callers start with builder(token), switch on the change types (site, web, list,
 * item, folder, group, user) and change operations (add, update, delete, move and the rest) they
 * want, then call build(). Every flag starts false in the builder and can only be turned on, so
 * the serialized query carries an explicit true or false for every flag rather than leaving any
 * out.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.payload;

import com.google.gson.annotations.SerializedName;

public class ChangePayload {

  private static class Query {

    /**
     * Nested object rather than a bare string, so the token is sent as an object whose only key is
     * StringValue.
     */
    @SerializedName("ChangeTokenStart")
    private final ChangeTokenStart changeTokenStart;
    // change types
    @SerializedName("Site")
    private final Boolean site;
    @SerializedName("Web")
    private final Boolean web;
    @SerializedName("List")
    private final Boolean list;
    @SerializedName("Item")
    private final Boolean item;
    @SerializedName("Folder")
    private final Boolean folder;
    @SerializedName("Group")
    private final Boolean group;
    @SerializedName("User")
    private final Boolean user;
    // change operations
    @SerializedName("Add")
    private final Boolean add;
    @SerializedName("Update")
    private final Boolean update;
    @SerializedName("DeleteObject")
    private final Boolean deleteObject;
    @SerializedName("Move")
    private final Boolean move;
    @SerializedName("Rename")
    private final Boolean rename;
    @SerializedName("Restore")
    private final Boolean restore;
    @SerializedName("GroupMembershipAdd")
    private final Boolean groupMembershipAdd;
    @SerializedName("GroupMembershipDelete")
    private final Boolean groupMembershipDelete;
    @SerializedName("RoleAssignmentAdd")
    private final Boolean roleAssignmentAdd;
    @SerializedName("RoleAssignmentDelete")
    private final Boolean roleAssignmentDelete;
    @SerializedName("RoleDefinitionAdd")
    private final Boolean roleDefinitionAdd;
    @SerializedName("RoleDefinitionDelete")
    private final Boolean roleDefinitionDelete;
    @SerializedName("RoleDefinitionUpdate")
    private final Boolean roleDefinitionUpdate;

    /**
     * Parameters run in a different order from the field declarations: operations first, then site
     * through folder, then the membership and role flags, then group and user. Since all but the
     * first are Boolean, callers must match this order by position, as build() does; a swapped
     * pair still compiles and silently switches two flags.
     */
    public Query(final ChangeTokenStart changeTokenStart,
        final Boolean add, final Boolean update,
        final Boolean deleteObject, final Boolean move,
        final Boolean rename, final Boolean restore,
        final Boolean site, final Boolean web,
        final Boolean list, final Boolean item,
        final Boolean folder, final Boolean groupMembershipAdd,
        final Boolean groupMembershipDelete, final Boolean roleAssignmentAdd,
        final Boolean roleAssignmentDelete, final Boolean roleDefinitionAdd,
        final Boolean roleDefinitionDelete, final Boolean roleDefinitionUpdate,
        final Boolean group, final Boolean user) {
      this.changeTokenStart = changeTokenStart;
      this.add = add;
      this.update = update;
      this.deleteObject = deleteObject;
      this.move = move;
      this.rename = rename;
      this.restore = restore;
      this.site = site;
      this.web = web;
      this.list = list;
      this.item = item;
      this.folder = folder;
      this.groupMembershipAdd = groupMembershipAdd;
      this.groupMembershipDelete = groupMembershipDelete;
      this.roleAssignmentAdd = roleAssignmentAdd;
      this.roleAssignmentDelete = roleAssignmentDelete;
      this.roleDefinitionAdd = roleDefinitionAdd;
      this.roleDefinitionDelete = roleDefinitionDelete;
      this.roleDefinitionUpdate = roleDefinitionUpdate;
      this.group = group;
      this.user = user;
    }

    public ChangeTokenStart getChangeTokenStart() {
      return changeTokenStart;
    }

    public Boolean getAdd() {
      return add;
    }

    public Boolean getUpdate() {
      return update;
    }

    public Boolean getDeleteObject() {
      return deleteObject;
    }

    public Boolean getMove() {
      return move;
    }

    public Boolean getRename() {
      return rename;
    }

    public Boolean getRestore() {
      return restore;
    }

    public Boolean getSite() {
      return site;
    }

    public Boolean getWeb() {
      return web;
    }

    public Boolean getList() {
      return list;
    }

    public Boolean getItem() {
      return item;
    }

    public Boolean getFolder() {
      return folder;
    }

    public Boolean getGroupMembershipAdd() {
      return groupMembershipAdd;
    }

    public Boolean getGroupMembershipDelete() {
      return groupMembershipDelete;
    }

    public Boolean getRoleAssignmentAdd() {
      return roleAssignmentAdd;
    }

    public Boolean getRoleAssignmentDelete() {
      return roleAssignmentDelete;
    }

    public Boolean getRoleDefinitionAdd() {
      return roleDefinitionAdd;
    }

    public Boolean getRoleDefinitionDelete() {
      return roleDefinitionDelete;
    }

    public Boolean getRoleDefinitionUpdate() {
      return roleDefinitionUpdate;
    }

    public Boolean getGroup() {
      return group;
    }

    public Boolean getUser() {
      return user;
    }
  }

  /**
   * Gives the token its StringValue key; with Gson's default settings a null token drops that key,
   * leaving an empty ChangeTokenStart object.
   */
  private static class ChangeTokenStart {

    @SerializedName("StringValue")
    private final String stringValue;

    public ChangeTokenStart(final String stringValue) {
      this.stringValue = stringValue;
    }

    public String getStringValue() {
      return stringValue;
    }
  }

  private final Query query;

  public ChangePayload(final Query query) {
    this.query = query;
  }

  public Query getQuery() {
    return query;
  }

  /**
   * Each with method sets one flag to true and returns the same builder, so calls chain in any
   * order and repeating one has no further effect; no method sets a flag back to false.
   */
  public static class Builder {

    /**
     * Created once per builder, so every payload built from the same builder shares this one
     * ChangeTokenStart instance.
     */
    private final ChangeTokenStart changeTokenStart;
    /**
     * Every flag defaults to false, which build() sends as an explicit false; a flag is true only
     * if its with method was called.
     */
    private Boolean add = false;
    private Boolean update = false;
    private Boolean deleteObject = false;
    private Boolean move = false;
    private Boolean rename = false;
    private Boolean restore = false;
    private Boolean site = false;
    private Boolean web = false;
    private Boolean list = false;
    private Boolean item = false;
    private Boolean folder = false;
    private Boolean groupMembershipAdd = false;
    private Boolean groupMembershipDelete = false;
    private Boolean roleAssignmentAdd = false;
    private Boolean roleAssignmentDelete = false;
    private Boolean roleDefinitionAdd = false;
    private Boolean roleDefinitionDelete = false;
    private Boolean roleDefinitionUpdate = false;
    private Boolean group = false;
    private Boolean user = false;

    /**
     * The token is wrapped as given, with no check, so a null token passes straight through to the
     * payload.
     */
    public Builder(final String changeToken) {
      this.changeTokenStart = new ChangeTokenStart(changeToken);
    }

    public Builder withAdd() {
      this.add = true;
      return this;
    }

    public Builder withUpdate() {
      this.update = true;
      return this;
    }

    public Builder withDeleteObject() {
      this.deleteObject = true;
      return this;
    }

    public Builder withMove() {
      this.move = true;
      return this;
    }

    public Builder withRename() {
      this.rename = true;
      return this;
    }

    public Builder withRestore() {
      this.restore = true;
      return this;
    }

    public Builder withSite() {
      this.site = true;
      return this;
    }

    public Builder withWeb() {
      this.web = true;
      return this;
    }

    public Builder withList() {
      this.list = true;
      return this;
    }

    public Builder withItem() {
      this.item = true;
      return this;
    }

    public Builder withFolder() {
      this.folder = true;
      return this;
    }

    public Builder withGroupMembershipAdd() {
      this.groupMembershipAdd = true;
      return this;
    }

    public Builder withGroupMembershipDelete() {
      this.groupMembershipDelete = true;
      return this;
    }

    public Builder withRoleAssignmentAdd() {
      this.roleAssignmentAdd = true;
      return this;
    }

    public Builder withRoleAssignmentDelete() {
      this.roleAssignmentDelete = true;
      return this;
    }

    public Builder withRoleDefinitionAdd() {
      this.roleDefinitionAdd = true;
      return this;
    }

    public Builder withRoleDefinitionDelete() {
      this.roleDefinitionDelete = true;
      return this;
    }

    public Builder withRoleDefinitionUpdate() {
      this.roleDefinitionUpdate = true;
      return this;
    }

    public Builder withGroup() {
      this.group = true;
      return this;
    }

    public Builder withUser() {
      this.user = true;
      return this;
    }

    /**
     * Copies the current flag values into a new Query's final fields, so with calls made after
     * build() do not alter payloads already built. One builder can therefore yield a narrow
     * payload first and a wider one later. Example: builder(t).withItem().withAdd().build() gives
     * Item and Add true and the other eighteen flags false.
     */
    public ChangePayload build() {
      final Query query = new Query(this.changeTokenStart,
          this.add, this.update,
          this.deleteObject, this.move,
          this.rename, this.restore,
          this.site, this.web,
          this.list, this.item,
          this.folder, this.groupMembershipAdd,
          this.groupMembershipDelete, this.roleAssignmentAdd,
          this.roleAssignmentDelete, this.roleDefinitionAdd,
          this.roleDefinitionDelete, this.roleDefinitionUpdate,
          this.group, this.user);
      return new ChangePayload(query);
    }
  }

  /**
   * Static shortcut for new Builder(changeToken), so a whole payload can be made in one expression
   * such as builder(token).withList().build().
   */
  public static Builder builder(String changeToken) {
    return new Builder(changeToken);
  }
}
