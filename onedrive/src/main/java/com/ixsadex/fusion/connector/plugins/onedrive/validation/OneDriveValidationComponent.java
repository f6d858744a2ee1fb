/*
 * Hands connector configuration validation to the plugin framework by running the injected
 * validator against the configuration injected at construction.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.ValidationComponent;
import com.ixsadex.fusion.connector.plugin.api.validation.ValidationContext;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;

import javax.inject.Inject;

public class OneDriveValidationComponent implements ValidationComponent {

  private final OneDriveConfig config;
  private final Validator<OneDriveConfig, ConnectorConfigValidationResult> validator;

  @Inject
  public OneDriveValidationComponent(OneDriveConfig config, Validator<OneDriveConfig, ConnectorConfigValidationResult> validator) {
    this.config = config;
    this.validator = validator;
  }

  @Override
  public ConnectorConfigValidationResult validateConfig(ValidationContext validationContext) {
    // The context argument is not read, so each call checks the same stored configuration and
    // returns whatever result the validator builds.
    return validator.validate(config);
  }

}
