package com.ixsadex.fusion.connector.plugins.localfs.validation;

import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.Validator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.ExtensionPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.RegexPatternValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.common.SizeLimitValidator;
import com.ixsadex.fusion.connector.plugin.api.validation.constants.FetchInputValidatorConstants;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;
import com.ixsadex.fusion.connector.plugins.localfs.LocalFSConfig;
import com.ixsadex.fusion.connector.support.fs.FSFile;
import com.ixsadex.fusion.connector.validation.FSDepthLimitValidator;

import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.inject.Inject;

/**
 * The checks an item passes before the file system fetcher takes it: a missing item fails with
 * NOT_EXIST (the fetcher deletes it), then the depth limit; files also get the size limits, the
 * extension patterns on their name and the regexes on their path. Directories skip the last three, so
 * a pattern meant for files does not stop the walk.
 */
public class LocalFSFetchInputValidator extends Validator.AbstractFetchInputValidator<FSFile> {

  private final Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> directoryValidators;
  private final Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> fileValidators;

  @Inject
  public LocalFSFetchInputValidator(LocalFSConfig config, FSDepthLimitValidator depthLimitValidator) {
    final NamePatternConfig.Properties namePatternConfig = config.properties().namePatternConfig();
    final SizeLimitValidator sizeLimitValidator = new SizeLimitValidator(config.properties().sizeLimitProperties());
    final ExtensionPatternValidator extensionValidator = new ExtensionPatternValidator(namePatternConfig);
    final RegexPatternValidator regexValidator = new RegexPatternValidator(namePatternConfig);

    final Validator<FSFile, FetchInputValidationResult> existValidator = file -> file.exists()
        ? FetchInputValidationResult.builder().build()
        : FetchInputValidationResult.builder().withErrors(FetchInputValidatorConstants.NOT_EXIST).build();
    directoryValidators = () -> Stream.of(existValidator, depthLimitValidator);
    fileValidators = () -> Stream.concat(directoryValidators.get(), Stream.of(
        file -> sizeLimitValidator.validate(file.getLength()),
        file -> extensionValidator.validate(file.getName()),
        file -> regexValidator.validate(file.getPath())));
  }

  @Override
  protected Supplier<Stream<Validator<FSFile, FetchInputValidationResult>>> validators(FSFile file) {
    return file.isDirectory() ? directoryValidators : fileValidators;
  }
}
