// Stands in for the connector SDK: the outcome of checking one item before it is fetched; each error is a short code.
package com.ixsadex.fusion.connector.plugin.api.validation.result;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class FetchInputValidationResult {
  private final Set<String> errors;

  private FetchInputValidationResult(Set<String> errors) {
    this.errors = errors;
  }

  public static Builder builder() {
    return new Builder();
  }

  public Set<String> getErrors() {
    return errors;
  }

  public boolean hasErrors() {
    return !errors.isEmpty();
  }

  public boolean isValid() {
    return errors.isEmpty();
  }

  public static class Builder {
    private final Set<String> errors = new LinkedHashSet<>();

    public Builder withErrors(String... errors) {
      this.errors.addAll(Arrays.asList(errors));
      return this;
    }

    public FetchInputValidationResult build() {
      return new FetchInputValidationResult(errors);
    }
  }
}
