package com.ixsadex.connector.plugins.sharepoint.responses.sp;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.MoreObjects;
import com.google.common.base.Strings;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemPageInput;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPDate;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPFilex0020Size;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPId;
import com.ixsadex.connector.plugins.sharepoint.responses.adapters.SPObjectIdentity;
import com.ixsadex.connector.plugins.sharepoint.util.SharepointUtil;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Generated;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ListItem extends ObjectType {
  @Generated
  private static final Logger logger = LoggerFactory.getLogger(ListItem.class);
  private static final String MODERATION_STATUS = "_ModerationStatus___Int32";
  private final Map<String, Object> additionalFields = new HashMap<>();
  @JsonProperty("objectIdentity")
  @JsonAlias({"_ObjectIdentity_"})
  private SPObjectIdentity objectIdentity;
  @JsonProperty("objectVersion")
  @JsonAlias({"_ObjectVersion_"})
  public Object objectVersion;
  @JsonProperty("spId")
  @JsonAlias({"Id"})
  private Double spId;
  @JsonProperty(value = "AttachmentFiles", access = JsonProperty.Access.WRITE_ONLY)
  public AttachmentCollection attachmentFiles;
  @JsonProperty("attachments")
  @JsonAlias({"Attachments"})
  private Boolean attachments;
  @JsonProperty("fileType")
  @JsonAlias({"File_x0020_Type"})
  public String fileX0020Type;
  @JsonProperty("fileLength")
  @JsonAlias({"File_x0020_Size"})
  public SPFilex0020Size fileX0020Size;
  @JsonProperty("hasUniqueRoleAssignments")
  @JsonAlias({"HasUniqueRoleAssignments"})
  private Boolean hasUniqueRoleAssignments;
  @JsonProperty("guid")
  @JsonAlias({"GUID"})
  private SPId guid;
  @JsonProperty("htmlFileType")
  @JsonAlias({"HTML_x0020_File_x0020_Type"})
  private String htmlFileType;
  @JsonProperty(value = "lastX0020Modified", access = JsonProperty.Access.WRITE_ONLY)
  @JsonAlias({"Last_x0020_Modified"})
  public Date lastX0020Modified;
  @JsonProperty(value = "createdX0020Date", access = JsonProperty.Access.WRITE_ONLY)
  @JsonAlias({"Created_x0020_Date"})
  public Date createdX0020Date;
  @JsonProperty(value = "modified", access = JsonProperty.Access.WRITE_ONLY)
  @JsonAlias({"Modified"})
  public SPDate modified;
  @JsonProperty(value = "created", access = JsonProperty.Access.WRITE_ONLY)
  @JsonAlias({"Created"})
  public SPDate created;
  @JsonProperty(value = "sMLastModifiedDate", access = JsonProperty.Access.WRITE_ONLY)
  @JsonAlias({"SMLastModifiedDate"})
  public Date sMLastModifiedDate;
  public SPId uniqueId;
  public String fileRef;
  public String fileDirRef;
  public String title;
  public String displayName;
  public String fileLeafRef;

  private ListItem() {
  }

  public Integer getModerationStatus() {
    return Optional.ofNullable("" + getAdditionalFields().get(MODERATION_STATUS))
        .filter(StringUtils::isNumeric)
        .map(Integer::valueOf)
        .orElse(null);
  }

  public SPObjectIdentity objectIdentity() {
    return objectIdentity;
  }

  public Double spId() {
    return spId;
  }

  public String guid() {
    if (guid == null) {
      logger.warn("Problem getting the id of SP.Web={}", this);
      return "";
    }
    final Optional<String> spIdString = guid.id();
    if (!spIdString.isPresent()) {
      logger.warn("The id of SP.Web={} is not present", this);
      return "";
    }
    return spIdString.get();
  }

  @JsonIgnore
  public Optional<String> getContentTypeScope() {
    return Optional.ofNullable(getAdditionalFields().get("contentTypeScope"))
        .map(String::valueOf);
  }

  @JsonIgnore
  public Optional<String> getContentTypeName() {
    return Optional.ofNullable(getAdditionalFields().get("ContentType.Name"))
        .map(String::valueOf);
  }

  @JsonIgnore
  public boolean isAspx() {
    return Optional.ofNullable(fileX0020Type).stream()
        .anyMatch(value -> "aspx".equals(value))
        || getContentTypeName().stream()
        .anyMatch(value -> "Site Page".equals(value));
  }

  public List<Attachment> attachments() {
    return Optional.ofNullable(attachmentFiles)
        .map(AttachmentCollection::listItems)
        .orElse(Collections.emptyList());
  }

  public boolean isFolder() {
    return Stream.of(
        getContentTypeName()
            .map(name -> Stream.of("Folder", "Document Set", "DocumentSet")
                .anyMatch(name::equalsIgnoreCase))
            .orElse(false),
        Optional.ofNullable(htmlFileType)
            .map("Sharepoint.DocumentSet"::equalsIgnoreCase)
            .orElse(false),
        Optional.ofNullable(fileX0020Type)
            .map("Sharepoint.DocumentSet"::equalsIgnoreCase)
            .orElse(false)
    ).anyMatch(Boolean::booleanValue);
  }

  public boolean hasFile() {
    return Optional.ofNullable(fileX0020Size)
        .map(SPFilex0020Size::hasFile)
        .orElse(false);
  }

  public String authorValue() {
    return Optional.ofNullable(getAdditionalFields().get("Author.LookupValue"))
        .map(String::valueOf)
        .orElse("");
  }

  public String authorEmail() {
    return Optional.ofNullable(getAdditionalFields().get("Author.Email"))
        .map(String::valueOf)
        .orElse("");
  }

  public String editorValue() {
    return Optional.ofNullable(getAdditionalFields().get("Editor.LookupValue"))
        .map(String::valueOf)
        .orElse("");
  }

  public String editorEmail() {
    return Optional.ofNullable(getAdditionalFields().get("Editor.Email"))
        .map(String::valueOf)
        .orElse("");
  }

  public String getFileRef() {
    return fileRef;
  }

  public boolean hasAttachments() {
    return Boolean.TRUE.equals(attachments);
  }

  public boolean hasUniqueRoleAssignments() {
    return Boolean.TRUE.equals(hasUniqueRoleAssignments);
  }

  public void setAttachmentFiles(AttachmentCollection attachmentFiles) {
    this.attachmentFiles = attachmentFiles;
  }

  public String viewUrl(ListItemPageInput listInput) {
    if (!Strings.isNullOrEmpty(fileRef)) {
      return listInput.defaultDisplayFormUrl() + "?ID=" + spId().longValue();
    }
    return null;
  }

  public String listItemGuid(String listObjectIdentity) {
    return String.format("%s:item:%d", listObjectIdentity, spId().longValue());
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalFields() {
    return additionalFields;
  }

  @JsonAnySetter
  public void setAdditionalFields(String name, Object value) {
    if (name == null || value == null) {
      return;
    }
    Stream.of(Map.entry(name, value))
        .map(e -> SharepointUtil.formatEntry(e))
        .flatMap(entries -> entries.stream())
        .collect(Collectors.toMap(
            Map.Entry::getKey,
            Map.Entry::getValue
        ))
        .forEach((entryKey, entryValue) -> additionalFields.put(entryKey, entryValue));
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("objectIdentity", objectIdentity)
        .add("objectVersion", objectVersion)
        .add("spId", spId)
        .add("hasUniqueRoleAssignments", hasUniqueRoleAssignments)
        .add("attachmentFiles", attachmentFiles)
        .add("modified", modified)
        .add("created", created)
        .add("attachments", attachments)
        .add("guid", guid)
        .add("fileRef", fileRef)
        .add("fileDirRef", fileDirRef)
        .add("last_x0020_Modified", lastX0020Modified)
        .add("created_x0020_Date", createdX0020Date)
        .add("uniqueId", uniqueId)
        .add("file_x0020_Type", fileX0020Type)
        .add("file_x0020_Size", fileX0020Size)
        .add("additionalFields", getAdditionalFields())
        .toString();
  }
}
