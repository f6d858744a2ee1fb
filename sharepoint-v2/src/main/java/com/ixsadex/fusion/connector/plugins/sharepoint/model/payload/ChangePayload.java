/*
 * Builds the JSON body of a SharePoint change query for Gson: a single query object holding the
 * starting change token and twenty Boolean flags. Builder starts with every flag false, each
 * with-method turns one flag to true, and build() copies the current values into a new Query. The
 * SerializedName annotations set the JSON key of each Query field, so deleteObject is written as
 * DeleteObject and the token as {"StringValue": token} under ChangeTokenStart. By name, the flags
 * fall into kinds of object (Site, Web, List, Item, Folder, Group, User) and kinds of change (Add,
 * Update, DeleteObject, the role and membership changes, and so on).
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.model.payload;

import com.google.gson.annotations.SerializedName;

/**
 * Model represents ChangePayload from SharepointAPI.
 */
public class ChangePayload {
  /**
   * This field has no SerializedName, so its JSON key comes from the Gson naming policy in use;
   * with default Gson it is written as query.
   */
  private final Query query;

  /**
   * Private, so only code inside ChangePayload can name the type; instances come from
   * Builder.build().
   */
  private static class Query {
    /**
     * Nested object rather than a plain string, so the token is written as {"ChangeTokenStart":
     * {"StringValue": token}}.
     */
    @SerializedName("ChangeTokenStart")
    private final ChangeTokenStart changeTokenStart;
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
     * Parameter order differs from field order: the six change flags come first, then the object
     * flags from site to folder, then the seven membership and role flags, and group and user
     * last. All are Boolean, so swapping two arguments compiles silently.
     */
    public Query(ChangeTokenStart changeTokenStart,
                 Boolean add,
                 Boolean update,
                 Boolean deleteObject,
                 Boolean move,
                 Boolean rename,
                 Boolean restore,
                 Boolean site,
                 Boolean web,
                 Boolean list,
                 Boolean item,
                 Boolean folder,
                 Boolean groupMembershipAdd,
                 Boolean groupMembershipDelete,
                 Boolean roleAssignmentAdd,
                 Boolean roleAssignmentDelete,
                 Boolean roleDefinitionAdd,
                 Boolean roleDefinitionDelete,
                 Boolean roleDefinitionUpdate,
                 Boolean group,
                 Boolean user) {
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

    /**
     * Builder never passes null here, but a null flag would be left out of the JSON entirely,
     * since Gson skips null fields unless serializeNulls is enabled.
     */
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
   * Wraps the token exactly as given; with a null token, default Gson writes ChangeTokenStart as
   * an empty object {}.
   */
  private static class ChangeTokenStart {
    @SerializedName("StringValue")
    private final String stringValue;

    public ChangeTokenStart(String stringValue) {
      this.stringValue = stringValue;
    }

    public String getStringValue() {
      return stringValue;
    }
  }

  /**
   * Takes a Query whose type is private, so callers outside this class obtain a ChangePayload only
   * through Builder or builder().
   */
  public ChangePayload(Query query) {
    this.query = query;
  }

  public Query getQuery() {
    return query;
  }

  /**
   * Flags start as false, not null, so every key appears in the JSON as false unless set; no
   * method turns a flag back to false.
   */
  public static class Builder {
    private ChangeTokenStart changeTokenStart;
    private Boolean add                    = false;
    private Boolean update                 = false;
    private Boolean deleteObject           = false;
    private Boolean move                   = false;
    private Boolean rename                 = false;
    private Boolean restore                = false;
    private Boolean site                   = false;
    private Boolean web                    = false;
    private Boolean list                   = false;
    private Boolean item                   = false;
    private Boolean folder                 = false;
    private Boolean groupMembershipAdd     = false;
    private Boolean groupMembershipDelete  = false;
    private Boolean roleAssignmentAdd      = false;
    private Boolean roleAssignmentDelete   = false;
    private Boolean roleDefinitionAdd      = false;
    private Boolean roleDefinitionDelete   = false;
    private Boolean roleDefinitionUpdate   = false;
    private Boolean group                  = false;
    private Boolean user                   = false;

    /**
     * The token is wrapped at once, so build() can run with no flag set and yield a query whose
     * flags are all false.
     */
    public Builder(String changeToken) {
      this.changeTokenStart = new ChangeTokenStart(changeToken);
    }

    /**
     * Each with-method only sets its flag to true, so calling it twice has the same effect as
     * calling it once; builder("t").withItem().withAdd().build() sets Item and Add and leaves the
     * other 18 flags false.
     */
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

    /**
     * Object-kind flags start here, from Site through Folder; Group and User are set by withGroup
     * and withUser near the end.
     */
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

    /**
     * Group membership and role flags; each is a separate key, so adding role assignments and
     * deleting them are two independent switches.
     */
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
     * Reads the builder's current values on each call, so one builder can build several payloads;
     * Boolean values cannot change, so later with-calls never alter a payload already built.
     */
    public ChangePayload build() {
      // Arguments follow the Query constructor's order, not the order of the fields above; adding
      // a flag means changing the field, the constructor and this call together.
      Query query = new Query(this.changeTokenStart,
                              this.add,
                              this.update,
                              this.deleteObject,
                              this.move,
                              this.rename,
                              this.restore,
                              this.site,
                              this.web,
                              this.list,
                              this.item,
                              this.folder,
                              this.groupMembershipAdd,
                              this.groupMembershipDelete,
                              this.roleAssignmentAdd,
                              this.roleAssignmentDelete,
                              this.roleDefinitionAdd,
                              this.roleDefinitionDelete,
                              this.roleDefinitionUpdate,
                              this.group,
                              this.user);
      return new ChangePayload(query);
    }

  }

  /**
   * Same as new Builder(changeToken); kept so callers can start a fluent chain from the class
   * name.
   */
  public static Builder builder(String changeToken) {
    return new Builder(changeToken);
  }

}
