// Stands in for the connector SDK (older form): a config that its validator rejects, with every error found.
package com.ixsadex.fusion.connector.plugin.api.config;

import com.ixsadex.fusion.schema.ValidationError;

import java.util.List;

public class InvalidConnectorConfigException extends Exception {
  private final List<ValidationError> errors;

  public InvalidConnectorConfigException(String message, List<ValidationError> errors) {
    super(message);
    this.errors = errors;
  }

  public List<ValidationError> getErrors() {
    return errors;
  }
}
