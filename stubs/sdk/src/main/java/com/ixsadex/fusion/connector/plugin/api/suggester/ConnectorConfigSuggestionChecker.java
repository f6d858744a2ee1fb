// Stands in for the connector SDK: the connector types a config suggestion can be made for.
package com.ixsadex.fusion.connector.plugin.api.suggester;

public enum ConnectorConfigSuggestionChecker {
  GOOGLE_DRIVE("ixsadex.google-drive", "Google Drive");

  private final String fullType;
  private final String title;

  ConnectorConfigSuggestionChecker(String fullType, String title) {
    this.fullType = fullType;
    this.title = title;
  }

  /**
   * The type of the suggested config, the RootSchema name of its plugin's config.
   */
  public String getFullType() {
    return fullType;
  }

  public String getTitle() {
    return title;
  }
}
