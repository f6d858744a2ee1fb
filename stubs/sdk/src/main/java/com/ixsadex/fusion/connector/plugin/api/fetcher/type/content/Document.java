// Stands in for the connector SDK: a document without content, built with Document.builder(id)...build().
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.context.ItemEmitter;

import java.util.List;
import java.util.Map;

public class Document {
  private final Map<String, Object> item;

  public Document(Map<String, Object> item) {
    this.item = item;
  }

  public static ItemEmitter builder(String id) {
    return new ItemEmitter(item -> { }, "document", id);
  }

  public String getId() {
    return (String) item.get("id");
  }

  public String getParentId() {
    return (String) item.get("parentId");
  }

  public boolean isContainer() {
    return Boolean.TRUE.equals(item.get("isContainer"));
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> getFields() {
    return (Map<String, Object>) item.get("fields");
  }

  @SuppressWarnings("unchecked")
  public Map<String, Object> getMetadata() {
    return (Map<String, Object>) item.get("metadata");
  }

  @SuppressWarnings("unchecked")
  public List<String> getAcls() {
    return (List<String>) item.get("acls");
  }

  @SuppressWarnings("unchecked")
  public List<String> getDenyAcls() {
    return (List<String>) item.get("denyAcls");
  }

  public boolean isUpdateACLsOnAncestorChange() {
    return Boolean.TRUE.equals(item.get("updateACLsOnAncestorChange"));
  }
}
