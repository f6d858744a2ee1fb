// Stands in for the connector SDK (older form): a phase-based fetcher's fetch of one item, and what it emits.
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

public interface FetchContext {

  Phase getPhase();

  FetchInput getFetchInput();

  default void emitCandidate(String id, String targetPhase) {
    emitCandidate(id, targetPhase, Map.of());
  }

  void emitCandidate(String id, String targetPhase, Map<?, ?> fields);

  /**
   * The content of the item being fetched, with its fields.
   */
  void emitContent(Supplier<InputStream> content, Map<String, Object> fields);

  void emitDelete(String id, Set<String> reasons);

  void emitSkip(String id, Set<String> reasons);

  void emitError(String id, String message);

  /**
   * Merges the entries into the item's stored metadata, which the item carries the next time it is fetched.
   */
  void updateItemMetadata(String id, Map<String, Object> metadata);

  default Fetcher.FetchResult newResult() {
    return new Fetcher.FetchResult();
  }
}
