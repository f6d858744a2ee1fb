// Stands in for the connector SDK (older form): a phase-based fetcher's pre-fetch of one phase, which seeds it.
package com.ixsadex.fusion.connector.plugin.api.fetcher.context;

import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.Phase;

import java.util.Map;

public interface PreFetchContext {

  Phase getPhase();

  /**
   * Emits an item for the named phase to fetch.
   */
  void emitCandidate(String id, String targetPhase, Map<?, ?> fields, Map<?, ?> metadata);

  default Fetcher.PreFetchResult newResult() {
    return new Fetcher.PreFetchResult();
  }
}
