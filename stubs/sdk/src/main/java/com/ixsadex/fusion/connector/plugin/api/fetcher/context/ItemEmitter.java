// Stands in for the connector SDK: the builder behind every ctx.newX(id) call. Each with* call sets one
// attribute of the item; emit() hands the item, as a map, to the host.
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.fetcher.type.builders.MapBuilder;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Content;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class ItemEmitter implements Content.Emitter, AccessControlItem.Emitter {
  private final Map<String, Object> item = new LinkedHashMap<>();
  private final Consumer<Map<String, Object>> host;

  public ItemEmitter(Consumer<Map<String, Object>> host, String type, String id) {
    this.host = host;
    item.put("type", type);
    item.put("id", id);
  }

  ItemEmitter set(String key, Object value) {
    item.put(key, value);
    return this;
  }

  @SuppressWarnings("unchecked")
  private ItemEmitter map(String key, Consumer<MapBuilder> values) {
    values.accept(new MapBuilder((Map<String, Object>) item.computeIfAbsent(key, k -> new LinkedHashMap<>())));
    return this;
  }

  @SuppressWarnings("unchecked")
  private ItemEmitter list(String key, Collection<String> values) {
    if (values != null) {
      ((List<String>) item.computeIfAbsent(key, k -> new ArrayList<>())).addAll(values);
    }
    return this;
  }

  public ItemEmitter metadata(Consumer<MapBuilder> metadata) {
    return map("metadata", metadata);
  }

  public ItemEmitter withMetadata(Map<String, Object> metadata) {
    return metadata(m -> m.merge(metadata));
  }

  public ItemEmitter fields(Consumer<MapBuilder> fields) {
    return map("fields", fields);
  }

  public ItemEmitter withFields(Map<String, Object> fields) {
    return fields(f -> f.merge(fields));
  }

  public ItemEmitter withTransient(boolean isTransient) {
    return set("transient", isTransient);
  }

  public ItemEmitter withIsLeafNode(boolean isLeafNode) {
    return set("leafNode", isLeafNode);
  }

  public ItemEmitter withIsContainer(boolean isContainer) {
    return set("isContainer", isContainer);
  }

  public ItemEmitter withTargetPhase(String phase) {
    return set("targetPhase", phase);
  }

  public ItemEmitter withAffinityKey(String affinityKey) {
    return set("affinityKey", affinityKey);
  }

  public ItemEmitter withLastModified(Long lastModified) {
    return set("lastModified", lastModified);
  }

  public ItemEmitter withParentId(String parentId) {
    return set("parentId", parentId);
  }

  public ItemEmitter withSignature(String signature) {
    return set("signature", signature);
  }

  public ItemEmitter withResourceName(String resourceName) {
    return set("resourceName", resourceName);
  }

  public ItemEmitter withContentType(String contentType) {
    return set("contentType", contentType);
  }

  public ItemEmitter withACLs(Collection<String> acls) {
    return list("acls", acls);
  }

  public ItemEmitter withDenyACLs(Collection<String> denyAcls) {
    return list("denyAcls", denyAcls);
  }

  public ItemEmitter withUpdateACLsOnAncestorChange() {
    return set("updateACLsOnAncestorChange", true);
  }

  public ItemEmitter withConditions(Collection<String> conditions) {
    return list("conditions", conditions);
  }

  public ItemEmitter withError(String error) {
    return set("error", error);
  }

  public ItemEmitter retryPolicy(Consumer<RetryPolicy> retryPolicy) {
    retryPolicy.accept(new RetryPolicy());
    return this;
  }

  public ItemEmitter withQuery(Map<String, Object> query, boolean matchAll) {
    return set("query", query).set("matchAll", matchAll);
  }

  public ItemEmitter withSkipContentDelete() {
    return set("skipContentDelete", true);
  }

  public ItemEmitter withSkipDeleteItem() {
    return set("skipDeleteItem", true);
  }

  public ItemEmitter withDeleteChildrenFromInbound(int depth) {
    return set("deleteChildrenFromInbound", depth);
  }

  public ItemEmitter withDeleteChildrenFromOutbound(int depth) {
    return set("deleteChildrenFromOutbound", depth);
  }

  public ItemEmitter withDeleteInCascadeFromInbound() {
    return set("deleteInCascadeFromInbound", true);
  }

  public ItemEmitter withDeleteInCascadeFromOutbound() {
    return set("deleteInCascadeFromOutbound", true);
  }

  public ItemEmitter withDeleteReferenceFromInbound() {
    return set("deleteReferenceFromInbound", true);
  }

  public ItemEmitter withDeleteReferenceFromOutbound() {
    return set("deleteReferenceFromOutbound", true);
  }

  public ItemEmitter withLabel(String label) {
    return set("label", label);
  }

  public ItemEmitter withInbound(Collection<String> inbound) {
    return list("inbound", inbound);
  }

  public ItemEmitter addAllInbound(Collection<String> inbound) {
    return withInbound(inbound);
  }

  @Override
  public ItemEmitter withOutbound(Collection<String> outbound) {
    return list("outbound", outbound);
  }

  public ItemEmitter withOutbound(String outbound) {
    return withOutbound(java.util.List.of(outbound));
  }

  public ItemEmitter addAllOutbound(Collection<String> outbound) {
    return withOutbound(outbound);
  }

  @Override
  public void emit() {
    host.accept(item);
  }

  public Document build() {
    return new Document(item);
  }

  /**
   * How often and how soon the host retries an item that failed.
   */
  public class RetryPolicy {
    public void setMaxRetries(int maxRetries) {
      set("maxRetries", maxRetries);
    }

    public void setDelayInSeconds(int delayInSeconds) {
      set("retryDelayInSeconds", delayInSeconds);
    }
  }
}
