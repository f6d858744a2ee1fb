package com.ixsadex.connector.plugins.sharepoint.input;

import com.ixsadex.connector.plugins.sharepoint.exception.ErrorText;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

/**
 * Marker for a failure in one stage of a SharePoint crawl, keyed by stage,
 * web-application id and scope key.
 *
 * @see ScopeErrorStages
 */
@Value
@Accessors(fluent = true)
@Builder(builderMethodName = "")
public class ScopeErrorInput implements SharePointInput {
  String inputId;
  String parentId;
  String webAppId;
  /** {@link ScopeErrorStages}. */
  String stage;
  String scopeKey;
  String errorMessage;

  /**
   * Takes parentId and webAppId from the failed input. Stage, scopeKey and errorMessage still have
   * to be set.
   */
  public static ScopeErrorInputBuilder builder(SharePointInput failed) {
    return new ScopeErrorInputBuilder().parentId(failed.inputId()).webAppId(failed.webAppId());
  }

  /**
   * Text for a recorded scope error; falls back to the exception class name
   * when no text is available.
   */
  public static String textOf(Throwable failure) {
    if (failure == null) {
      return "unknown failure";
    }
    var text = ErrorText.of(failure);
    // A null from ErrorText.of falls back to the class name.
    return text != null ? text : failure.getClass().getName();
  }

  public static class ScopeErrorInputBuilder {
    public ScopeErrorInput build() {
      // String.valueOf turns a null scopeKey into "null", so the stored key is never null.
      var key = String.valueOf(this.scopeKey);
      // Overwrites any inputId set on the builder, so equal stage, webAppId and key share an id.
      // For example, stage "checkpoint", webAppId "7" and key "a" give
      // "scope-error_checkpoint_7_a".
      this.inputId(String.format("scope-error_%s_%s_%s", this.stage, this.webAppId, key));
      return new ScopeErrorInput(this.inputId, this.parentId, this.webAppId, this.stage, key, this.errorMessage);
    }
  }
}
