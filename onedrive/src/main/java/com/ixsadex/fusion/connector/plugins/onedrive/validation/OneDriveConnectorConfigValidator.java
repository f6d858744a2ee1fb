/*
 * Checks a OneDrive connector configuration by starting the injected OneDrive client and turning
 * any exception into a validation error. The constructor builds one reachability check as a lambda
 * that captures the client, and validators offers that check as the only entry of the stream.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.client.OneDriveClient;
import com.ixsadex.fusion.schema.ValidationError;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

public class OneDriveConnectorConfigValidator extends Validator.AbstractConnectorConfigValidator<OneDriveConfig> {

  private final Validator<OneDriveConfig, ConnectorConfigValidationResult> reachabilityValidator;

  @Inject
  public OneDriveConnectorConfigValidator(OneDriveClient oneDriveClient) {

    // Only the tenant identifier is read from the input, and only to label an error; success just
    // means start returned without throwing.
    reachabilityValidator = input -> {
      final ConnectorConfigValidationResult.Builder validationResultBuilder = ConnectorConfigValidationResult.builder(input);
      try {
        // simply start the client
        oneDriveClient.start();
      } catch (Exception e) {
        // Every exception, whatever its cause, is reported against the tenantIdentifier field with
        // the given value and the exception message.
        return validationResultBuilder.withErrors(new ValidationError("tenantIdentifier",
                input.properties().tenantIdentifier(), e.getMessage())).build();
      }
      return validationResultBuilder.build();
    };
  }

  @Override
  protected Supplier<Stream<Validator<OneDriveConfig, ConnectorConfigValidationResult>>> validators(OneDriveConfig input) {
    // A new stream is made on each supplier call, since a Java stream can be consumed only once.
    return () -> Stream.of(reachabilityValidator);
  }

}
