/*
 * Normalizes the configured included and excluded MIME types once, at construction, and each
 * input's type on every apply, using the same rule. Both sides therefore compare as bare lowercase
 * type/subtype strings.
 */
package com.ixsadex.fusion.connector.checker.checkers.mimetype;

import com.ixsadex.fusion.connector.checker.checkers.Checker;
import com.ixsadex.fusion.connector.checker.config.MimeTypeConfig;
import com.ixsadex.fusion.connector.checker.input.MimeTypeCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;
import com.ixsadex.fusion.connector.checker.output.FailedCheckerResult;
import com.ixsadex.fusion.connector.checker.output.PassedCheckerResult;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Fails a MIME type (case-insensitive, parameters after ';' ignored) that is excluded, or is not among the included
 * ones when there are any.
 */
public class MimeTypeChecker implements Checker<MimeTypeCheckerInput, MimeTypeConfig.Properties> {
  private final Set<String> includedMimeTypes;
  private final Set<String> excludedMimeTypes;

  public MimeTypeChecker(MimeTypeConfig.Properties config) {
    includedMimeTypes = normalize(config.includedMimeTypes());
    excludedMimeTypes = normalize(config.excludedMimeTypes());
  }

  private static Set<String> normalize(Set<String> mimeTypes) {
    // A null set counts as empty, and null entries become the empty string.
    return (mimeTypes == null ? Collections.<String>emptySet() : mimeTypes).stream()
        .map(MimeTypeChecker::normalize)
        .collect(Collectors.toSet());
  }

  private static String normalize(String mimeType) {
    // For example "Text/HTML; charset=UTF-8" becomes "text/html"; a null type becomes "", which
    // matches only an empty or null configured entry.
    return mimeType == null ? "" : mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
  }

  @Override
  public CheckerResult apply(MimeTypeCheckerInput input) {
    String mimeType = normalize(input.getMimeType());
    // Exclusion is tested first, so a type listed in both sets fails with the exclusion reason.
    if (excludedMimeTypes.contains(mimeType)) {
      return FailedCheckerResult.failedResult("excluded-mime-type");
    }
    // With no included types, every type that is not excluded passes, including a null one.
    if (!includedMimeTypes.isEmpty() && !includedMimeTypes.contains(mimeType)) {
      return FailedCheckerResult.failedResult("not-included-mime-type");
    }
    return PassedCheckerResult.passedResult();
  }
}
