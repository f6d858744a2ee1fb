/*
 * Describes a failed list item input, built from the incremental input that failed plus an error
 * message. The builder copies the web application id and uses the incremental input's id as the
 * parent id.
 */
package com.ixsadex.connector.plugins.sharepoint.input.items.error;

import com.ixsadex.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.connector.plugins.sharepoint.input.items.ListItemIncrementalInput;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Accessors(fluent = true)
@Builder
public class ListItemErrorInput implements SharePointInput {

  String inputId;
  String parentId;
  String webAppId;

  String errorMessage;
  ListItemIncrementalInput incrementalInput;

  public static ListItemErrorInputBuilder builder(ListItemIncrementalInput input) {
    return new ListItemErrorInputBuilder()
        .incrementalInput(input)
        .webAppId(input.webAppId())
        .parentId(input.inputId());
  }

  public static class ListItemErrorInputBuilder {

    // The inputId is always derived from the incremental input's id.
    public ListItemErrorInput build() {
      // Overwrites any inputId set on the builder, so an incremental id of abc becomes error-abc;
      // incrementalInput must be set before build.
      inputId(String.format("error-%s", incrementalInput.inputId()));
      return new ListItemErrorInput(inputId, parentId, webAppId, errorMessage, incrementalInput);
    }
  }
}
