// Stands in for the connector SDK: the outcome of checking a whole config.
package com.ixsadex.fusion.connector.plugin.api.validation.result;

import com.ixsadex.fusion.schema.ValidationError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ConnectorConfigValidationResult {
  private final Object config;
  private final List<ValidationError> errors;

  private ConnectorConfigValidationResult(Object config, List<ValidationError> errors) {
    this.config = config;
    this.errors = errors;
  }

  public static Builder builder(Object config) {
    return new Builder(config);
  }

  public List<ValidationError> getErrors() {
    return errors;
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  public static class Builder {
    private final Object config;
    private final List<ValidationError> errors = new ArrayList<>();

    private Builder(Object config) {
      this.config = config;
    }

    public Builder withErrors(ValidationError... errors) {
      return withErrors(Arrays.asList(errors));
    }

    public Builder withErrors(Collection<ValidationError> errors) {
      this.errors.addAll(errors);
      return this;
    }

    public ConnectorConfigValidationResult build() {
      return new ConnectorConfigValidationResult(config, errors);
    }
  }
}
