/*
 * Config suggester that offers no suggestion: suggest returns null for any input string.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.suggester;

import com.ixsadex.fusion.connector.plugin.api.suggester.ConfigSuggesterComponent;
import com.ixsadex.fusion.connector.plugin.api.suggester.ConnectorConfigSuggestion;

public class SharepointConfigSuggester implements ConfigSuggesterComponent {
  @Override
  public ConnectorConfigSuggestion suggest(String s) {
    return null;
  }
}
