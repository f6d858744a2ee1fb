package com.ixsadex.fusion.connector.checker.checkers.pattern;

import com.ixsadex.fusion.connector.checker.config.ExtensionConfig;
import com.ixsadex.fusion.connector.checker.input.NamedCheckerInput;
import com.ixsadex.fusion.connector.checker.output.CheckerResult;

import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Fails a name whose extension (after the last dot of its last path segment, case-insensitive, "" for none) is
 * excluded, or is not among the included ones when there are any. Configured extensions may start with a dot.
 */
public class ExtensionChecker extends AbstractPatternChecker<ExtensionConfig.Properties> {
  private final Set<String> includedExtensions;
  private final Set<String> excludedExtensions;

  public ExtensionChecker(ExtensionConfig.Properties config) {
    super(RegexChecker.CACHE_SIZE);
    includedExtensions = normalize(config.includedFileExtensions());
    excludedExtensions = normalize(config.excludedFileExtensions());
  }

  private static Set<String> normalize(Set<String> extensions) {
    return RegexChecker.orEmpty(extensions).stream()
        .map(extension -> extension.trim().replaceFirst("^\\.", "").toLowerCase(Locale.ROOT))
        .collect(Collectors.toSet());
  }

  @Override
  protected CheckerResult specificCheck(NamedCheckerInput namedCheckerInput) {
    String name = namedCheckerInput.getName();
    String fileName = name.substring(name.lastIndexOf('/') + 1);
    String extension = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
    if (excludedExtensions.contains(extension)) {
      return RegexChecker.remember(this, name, "matches-excluded-extension");
    }
    boolean included = includedExtensions.isEmpty() || includedExtensions.contains(extension);
    return RegexChecker.remember(this, name, included ? null : "does-not-match-included-extension");
  }
}
