/*
 * Supplies the default value of the builtInFieldNames setting. It is a fixed list of SharePoint
 * field names, including internal names and names carrying type suffixes such as $Int32, that are
 * skipped when list items are indexed.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.config;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.List;
import java.util.function.Supplier;

/**
 * Declared with a raw Collection type; get narrows its return type covariantly to List<String>.
 */
public class SharepointBuiltFieldNamesSupplier implements Supplier<Collection> {

  @Override
  public List<String> get() {
    // A new ArrayList is built on every call, so a caller that edits the returned defaults does
    // not change what later calls return.
    return Lists.newArrayList(
        "_ObjectType_",
        "_ObjectIdentity_",
        "_ObjectVersion_",
        "FileSystemObjectType",
        "Id",
        "DisplayName",
        "HasUniqueRoleAssignments",
        "ParentList",
        "ContentType",
        "ID$Int32",
        "ContentTypeId",
        "Modified",
        "Created",
        "Author",
        "Editor",
        "owshiddenversion$Int32",
        "WorkflowVersion$Int32",
        "_UIVersion$Int32",
        "_UIVersionString",
        "Attachments",
        "_ModerationStatus$Int32",
        "Order$Double",
        "GUID",
        "FileRef",
        "FileDirRef",
        "Last_x0020_Modified",
        "Created_x0020_Date",
        "FSObjType",
        "SortBehavior",
        "FileLeafRef",
        "UniqueId",
        "SyncClientId",
        "ProgId",
        "ScopeId",
        "MetaInfo",
        "_Level$Int32",
        "_IsCurrentVersion",
        "ItemChildCount",
        "FolderChildCount",
        "ParentLeafName",
        "CheckedOutTitle",
        "_dlc_DocId",
        "IsCheckedoutToLocal",
        "owshiddenversion$Int32",
        "ID$Int32",
        "DocConcurrencyNumber",
        "WorkflowVersion$Int32",
        "Modified_x0020_By",
        "_CheckinComment",
        "_dlc_DocIdUrl",
        "_ModerationStatus$Int32",
        "ParentVersionString",
        "SyncClientId",
        "Created_x0020_By",
        "VirusStatus",
        "CheckedOutUserId",
        "_Level$Int320",
        "File",
        "_UIVersion$Int32",
        "Folder",
        "File_x0020_Size",
        "File_x0020_Type",
        "WikiField"
    );
  }
}
