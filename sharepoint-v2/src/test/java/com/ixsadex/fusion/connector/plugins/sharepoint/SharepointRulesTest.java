package com.ixsadex.fusion.connector.plugins.sharepoint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixsadex.fusion.connector.plugins.sharepoint.config.SharepointConfig;
import com.ixsadex.fusion.connector.plugins.sharepoint.exporter.SharepointExporterMain;
import com.ixsadex.fusion.connector.plugins.sharepoint.model.type.SharepointListItem;
import com.ixsadex.fusion.connector.plugins.sharepoint.validation.SharepointFetchInputValidator;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on: the fetch-input validator's checks, the exporter's row limits.
 */
class SharepointRulesTest {

  private static final String APP = "http://sharepoint";

  private static SharepointConfig config(String webApplicationUrl, Map<String, Object> properties) {
    // Copied so the given properties can be added to; ntlmProperties and webApplications are put
    // last and replace any keys of the same name.
    Map<String, Object> all = new HashMap<>(properties);
    all.put("ntlmProperties", Map.of("user", "crawler", "password", "secret", "domain", "CORP"));
    all.put("webApplications", List.of(Map.of("webApplicationUrl", webApplicationUrl, "inclusiveRegexes", List.of(".*/sites/team/.*"),
        "excludedFileExtensions", List.of("png"))));
    return ModelGenerator.generate(SharepointConfig.class, Map.of("id", "rules", "properties", all));
  }

  private static Set<String> errors(SharepointFetchInputValidator validator, String path, Long fileSize) {
    // The double-brace subclass sets the Builder's fields. hasFile follows whether a size is
    // given, so a null size builds an item without a file.
    return validator.validate(new SharepointListItem.Builder() {{
      id = APP + path;
      webApplicationUrl = APP;
      hasFile = fileSize != null;
      size = fileSize;
    }}.create()).getErrors();
  }

  @Test
  void validatesItemsWithAFileByRegexExtensionAndSizeAndOthersByRegexOnly() {
    // With maxSizeBytes 10, the 5-byte item passes and the 50-byte one is refused as too-large.
    SharepointFetchInputValidator validator = new SharepointFetchInputValidator(config(APP, Map.of("sizeLimitProperties", Map.of("maxSizeBytes", 10))));
    assertEquals(Set.of(), errors(validator, "/sites/team/a.txt", 5L));
    assertEquals(Set.of("not-included-by-regex"), errors(validator, "/sites/other/a.txt", 5L));
    assertEquals(Set.of("excluded-extension"), errors(validator, "/sites/team/a.png", 5L));
    assertEquals(Set.of("too-large"), errors(validator, "/sites/team/a.txt", 50L));
    // An item without a file is checked by regex only, so its png extension raises no error.
    assertEquals(Set.of(), errors(validator, "/sites/team/a.png", null));
  }

  @Test
  void theExporterRefusesRowLimitsOutsideTheApis() {
    // Both bounds are inclusive: 0 and 5001 are refused with the same message.
    assertEquals("apiQueryRowLimit must be [1, 5000]",
        assertThrows(Exception.class, () -> new SharepointExporterMain().setApiQueryRowLimit(0).export()).getMessage());
    assertEquals("apiQueryRowLimit must be [1, 5000]",
        assertThrows(Exception.class, () -> new SharepointExporterMain().setApiQueryRowLimit(5001).export()).getMessage());
    SharepointExporterMain changes = new SharepointExporterMain();
    changes.setChangeApiQueryRowLimit(2001);
    // 2001 is refused, one above the change API's upper bound of 2000.
    assertEquals("changesApiQueryRowLimit must be [1, 2000]", assertThrows(Exception.class, changes::export).getMessage());
  }
}
