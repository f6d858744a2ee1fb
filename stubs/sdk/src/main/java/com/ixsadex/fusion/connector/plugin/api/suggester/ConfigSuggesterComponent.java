// Stands in for the connector SDK: a plugin's suggestion of a config from what a user typed (e.g. a link).
package com.ixsadex.fusion.connector.plugin.api.suggester;

import com.ixsadex.fusion.connector.plugin.api.component.Component;

public interface ConfigSuggesterComponent extends Component {
  ConnectorConfigSuggestion suggest(String input);
}
