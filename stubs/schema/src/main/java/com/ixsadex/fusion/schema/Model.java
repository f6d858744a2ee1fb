// Stands in for the connector SDK's schema library: a config or value object backed by a data map.
package com.ixsadex.fusion.schema;

import java.util.Map;

public interface Model {

  /**
   * The map the model reads its values from, keyed by property name.
   */
  Map<String, Object> _data();
}
