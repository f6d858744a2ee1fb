// Stands in for the connector SDK: a suggested config: its data, the connector type and a title.
package com.ixsadex.fusion.connector.plugin.api.suggester;

import java.util.Map;

public class ConnectorConfigSuggestion {
  private final Map<String, Object> config;
  private final String type;
  private final String title;

  public ConnectorConfigSuggestion(Map<String, Object> config, String type, String title) {
    this.config = config;
    this.type = type;
    this.title = title;
  }

  public Map<String, Object> getConfig() {
    return config;
  }

  public String getType() {
    return type;
  }

  public String getTitle() {
    return title;
  }
}
