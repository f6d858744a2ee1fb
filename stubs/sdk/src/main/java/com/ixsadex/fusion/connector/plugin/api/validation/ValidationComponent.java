// Stands in for the connector SDK: a plugin's check of a whole config, run by the host before a job (or on request).
// A validator implements one of the two forms: the newer validateConfig(ValidationContext), or the older
// validateConfig() (015), which the newer one then runs.
package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.InvalidConnectorConfigException;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

public interface ValidationComponent extends Component {
  default ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    try {
      return ConnectorConfigValidationResult.builder(validateConfig()).build();
    } catch (InvalidConnectorConfigException e) {
      return ConnectorConfigValidationResult.builder(null).withErrors(e.getErrors()).build();
    }
  }

  /**
   * The config when it is valid; else every error found, in one exception.
   */
  default ConnectorConfig validateConfig() throws InvalidConnectorConfigException {
    throw new UnsupportedOperationException(getClass().getName() + " implements neither form of validateConfig");
  }
}
