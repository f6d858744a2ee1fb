// Stands in for the connector SDK: a plugin's check of a whole config, run by the host before a job (or on request).
package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.component.Component;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;

public interface ValidationComponent extends Component {
  ConnectorConfigValidationResult validateConfig(ValidationContext validationContext);
}
