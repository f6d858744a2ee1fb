// Stands in for the connector SDK: anything emitted under an id.
package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

public interface Identifiable {
  String getId();
}
