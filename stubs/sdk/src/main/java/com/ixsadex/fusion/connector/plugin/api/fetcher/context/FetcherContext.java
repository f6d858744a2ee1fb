// Stands in for the connector SDK: what the host hands a fetcher in each call. Every item the fetcher
// emits, in the builder form (ctx.newX(id)...emit()) or the emit form (ctx.emitX(..)), goes to the host
// as one map; the emit form without an id is about the item being fetched.
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.cache.CacheManager;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.job.JobRunInfo;
import com.ixsadex.fusion.connector.plugin.api.security.AccessControlConstants.AccessControlStoreOperation;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

public class FetcherContext {
  private final JobRunInfo jobRunInfo;
  protected final FetchInput fetchInput;
  private final Consumer<Map<String, Object>> host;

  public FetcherContext(JobRunInfo jobRunInfo, FetchInput fetchInput, Consumer<Map<String, Object>> host) {
    this.jobRunInfo = jobRunInfo;
    this.fetchInput = fetchInput;
    this.host = host;
  }

  public JobRunInfo getJobRunInfo() {
    return jobRunInfo;
  }

  ItemEmitter item(String type, String id) {
    return new ItemEmitter(host, type, id);
  }

  public ItemEmitter newCandidate(String id) {
    return item("candidate", id);
  }

  public void emitCandidate(String id, Map<String, Object> metadata) {
    newCandidate(id).withMetadata(metadata).emit();
  }

  public void emitCandidate(String id, Map<String, Object> fields, Map<String, Object> metadata) {
    emitCandidate(id, fields, metadata, false);
  }

  public void emitCandidate(String id, Map<String, Object> fields, Map<String, Object> metadata, boolean isTransient) {
    newCandidate(id).withFields(fields).withMetadata(metadata).withTransient(isTransient).emit();
  }

  public void emitAccessControlCandidate(String id, Map<String, Object> metadata) {
    emitCandidate(id, metadata);
  }

  public static class DefaultFetchContext extends FetcherContext {
    private final CacheManager<String> cache = new CacheManager<>();

    public DefaultFetchContext(JobRunInfo jobRunInfo, FetchInput fetchInput, Consumer<Map<String, Object>> host) {
      super(jobRunInfo, fetchInput, host);
    }

    public FetchInput getFetchInput() {
      return fetchInput;
    }

    public CacheManager<String> cache() {
      return cache;
    }

    public ItemEmitter newCheckpoint(String id) {
      return item("checkpoint", id);
    }

    public ItemEmitter newDocument(String id) {
      return item("document", id);
    }

    public ItemEmitter newDocument() {
      return newDocument(fetchInput.getId());
    }

    public ItemEmitter newContent(String id, Supplier<InputStream> content) {
      return item("content", id).set("content", content);
    }

    public ItemEmitter newContent(String id, InputStream content) {
      return newContent(id, () -> content);
    }

    public ItemEmitter newDelete(String id) {
      return item("delete", id);
    }

    public ItemEmitter newSkip(String id) {
      return item("skip", id);
    }

    public ItemEmitter newError(String id) {
      return item("error", id);
    }

    public ItemEmitter newError(String id, String error) {
      return newError(id).withError(error);
    }

    public ItemEmitter newDocumentACL(String id) {
      return item("documentACL", id);
    }

    public ItemEmitter newAccessControl(String id) {
      return item("accessControl", id);
    }

    public ItemEmitter newAccessControlItem(String id) {
      return newAccessControl(id);
    }

    public ItemEmitter newAccessControlItem(String id, String label) {
      return newAccessControl(id).withLabel(label);
    }

    public ItemEmitter newGraphAccessControl(String id) {
      return item("graphAccessControl", id);
    }

    public ItemEmitter newUser(String id) {
      return item("user", id);
    }

    public ItemEmitter newGroup(String id) {
      return item("group", id);
    }

    public ItemEmitter newDeleteAccessControlItem(String id) {
      return item("deleteAccessControl", id);
    }

    public ItemEmitter newDeleteGraphAccessControlItem(String id) {
      return item("deleteGraphAccessControl", id);
    }

    public void emitCheckpoint(String id, Map<String, Object> metadata) {
      newCheckpoint(id).withMetadata(metadata).emit();
    }

    public void emitDocument(String id, Map<String, Object> fields) {
      newDocument(id).withFields(fields).emit();
    }

    public void emitContent(Supplier<InputStream> content, Map<String, Object> fields, Map<String, Object> metadata) {
      emitContent(fetchInput.getId(), content, fields, metadata);
    }

    public void emitContent(String id, Supplier<InputStream> content, Map<String, Object> fields, Map<String, Object> metadata) {
      newContent(id, content).withFields(fields).withMetadata(metadata).emit();
    }

    public void emitDelete(Set<String> conditions) {
      emitDelete(fetchInput.getId(), conditions);
    }

    public void emitDelete(String id, Set<String> conditions) {
      newDelete(id).withConditions(conditions).emit();
    }

    public void emitSkip(Set<String> conditions) {
      emitSkip(fetchInput.getId(), conditions);
    }

    public void emitSkip(String id, Set<String> conditions) {
      newSkip(id).withConditions(conditions).emit();
    }

    public void emitSkip(String id, Set<String> conditions, Map<String, Object> fields) {
      newSkip(id).withConditions(conditions).withFields(fields).emit();
    }

    public void emitError(String error) {
      emitError(fetchInput.getId(), error);
    }

    public void emitError(String id, String error) {
      newError(id, error).emit();
    }

    public void emitDocumentACL(String id, AccessControlStoreOperation operation, String... acls) {
      newDocumentACL(id).withOutbound(Arrays.asList(acls)).set("operation", operation).emit();
    }

    public void emitGroup(String id, String name, AccessControlStoreOperation operation) {
      newGroup(id).withLabel(name).set("operation", operation).emit();
    }

    public void emitUser(String id, String name, AccessControlStoreOperation operation, String... groups) {
      newUser(id).withLabel(name).withOutbound(Arrays.asList(groups)).set("operation", operation).emit();
    }
  }
}
