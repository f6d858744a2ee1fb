/*
 * Picks the checks a OneDrive item must pass before it is fetched, built once from the connector's
 * size-limit and name-pattern settings. Three library validators are wrapped so they read the size
 * or web URL from the item, and a fourth check rejects items without an id. Folders get only the
 * id and regex checks; other items also get the size and extension checks. Both check lists are
 * suppliers, so every call yields a fresh stream.
 */
package com.ixsadex.fusion.connector.plugins.onedrive.validation;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.config.SizeLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.RegexPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.SizeLimitValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.onedrive.OneDriveConfig;
import com.ixsadex.fusion.connector.plugins.onedrive.models.ODDriveItem;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

public class OneDriveFetchInputValidator extends Validator.AbstractFetchInputValidator<ODDriveItem> {

  private static final String INVALID_ONE_DRIVE_ITEM = "Invalid OneDrive item";

  private final Supplier<Stream<Validator<ODDriveItem, FetchInputValidationResult>>> commonValidators;
  private final Supplier<Stream<Validator<ODDriveItem, FetchInputValidationResult>>> itemValidators;


  @Inject
  public OneDriveFetchInputValidator(OneDriveConfig config) {

    final SizeLimitConfig.Properties sizeLimitConfig = config.properties().sizeLimitProperties();
    final NamePatternConfig.Properties namePatternConfig = config.properties().namePatternConfig();

    // These delegates are created once per instance and shared by every item this validator sees.
    final SizeLimitValidator delegateSizeLimitValidator = new SizeLimitValidator(sizeLimitConfig);
    final ExtensionPatternValidator delegateExtValidator = new ExtensionPatternValidator(namePatternConfig);
    final RegexPatternValidator delegateRegexValidator = new RegexPatternValidator(namePatternConfig);

    final Validator<ODDriveItem, FetchInputValidationResult> sizeLimitValidator = input -> {
      return delegateSizeLimitValidator.validate(input.getSize());
    };

    // Both pattern checks match against the item's web URL, not a separate name field.
    final Validator<ODDriveItem, FetchInputValidationResult> extPatternValidator = input -> {
      return delegateExtValidator.validate(input.getWebUrl());
    };

    final Validator<ODDriveItem, FetchInputValidationResult> regexPatternValidator = input -> {
      return delegateRegexValidator.validate(input.getWebUrl());
    };

    // A null or empty id yields a result carrying the fixed error message; any other id yields an
    // empty result.
    final Validator<ODDriveItem, FetchInputValidationResult> existValidator = input -> {
      return Strings.isNullOrEmpty(input.getId()) ? FetchInputValidationResult.builder()
              .withErrors(INVALID_ONE_DRIVE_ITEM).build() : FetchInputValidationResult.builder().build();
    };

    commonValidators = () -> Stream.of(existValidator, regexPatternValidator);
    // Calling commonValidators.get() inside the lambda gives a fresh common stream each time, so
    // items run id, regex, size, then extension checks.
    itemValidators = () -> Stream.concat(commonValidators.get(), Stream.of(sizeLimitValidator, extPatternValidator));
    
  }

  @Override
  protected Supplier<Stream<Validator<ODDriveItem, FetchInputValidationResult>>> validators(ODDriveItem input) {
    // For example, a folder runs two checks while a file runs four, so folders skip size and
    // extension limits.
    return input.isFolder() ? commonValidators : itemValidators;
  }

}
