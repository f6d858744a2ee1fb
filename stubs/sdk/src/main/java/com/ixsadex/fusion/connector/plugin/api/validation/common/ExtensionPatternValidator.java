// Stands in for the connector SDK: skips names whose extension is not among the included ones (when there are some) or is excluded.
package com.ixsadex.fusion.connector.plugin.api.validation.common;

import com.google.common.io.Files;
import com.ixsadex.fusion.connector.plugin.api.config.NamePatternConfig;
import com.ixsadex.fusion.connector.plugin.api.validation.result.FetchInputValidationResult;

import java.util.Set;

public class ExtensionPatternValidator extends AbstractPatternValidator {
  private final Set<String> included;
  private final Set<String> excluded;

  public ExtensionPatternValidator(NamePatternConfig.Properties namePatternConfig) {
    super(namePatternConfig);
    included = namePatternConfig.includedFileExtensions();
    excluded = namePatternConfig.excludedFileExtensions();
  }

  @Override
  protected FetchInputValidationResult doValidate(FetchInputValidationResult.Builder builder, String item) {
    String extension = Files.getFileExtension(item).toLowerCase();
    String error = !included.isEmpty() && !included.contains(extension) ? "not-included-extension"
        : excluded.contains(extension) ? "excluded-extension" : null;
    if (error != null) {
      builder.withErrors(error);
      illegalLinksCache.ifPresent(cache -> cache.put(item, error));
    } else {
      legalLinksCache.ifPresent(cache -> cache.put(item, true));
    }
    return builder.build();
  }
}
