// Stands in for the connector SDK: a check of one input; the nested bases run a list of checks and stop at the first that fails.
package com.ixsadex.fusion.connector.plugin.api.validation;

import com.ixsadex.fusion.connector.plugin.api.validation.result.ConnectorConfigValidationResult;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public interface Validator<I, R> {

  R validate(I input);

  abstract class AbstractFetchInputValidator<T> implements Validator<T, FetchInputValidationResult> {

    protected abstract Supplier<Stream<Validator<T, FetchInputValidationResult>>> validators(T input);

    @Override
    public FetchInputValidationResult validate(T input) {
      return first(validators(input), input, FetchInputValidationResult::hasErrors)
          .orElseGet(() -> FetchInputValidationResult.builder().build());
    }
  }

  abstract class AbstractConnectorConfigValidator<T> implements Validator<T, ConnectorConfigValidationResult> {

    protected abstract Supplier<Stream<Validator<T, ConnectorConfigValidationResult>>> validators(T input);

    @Override
    public ConnectorConfigValidationResult validate(T input) {
      return first(validators(input), input, ConnectorConfigValidationResult::hasErrors)
          .orElseGet(() -> ConnectorConfigValidationResult.builder(input).build());
    }
  }

  private static <T, R> Optional<R> first(Supplier<Stream<Validator<T, R>>> validators, T input, Predicate<R> failed) {
    return validators.get().map(validator -> validator.validate(input)).filter(failed).findFirst();
  }
}
