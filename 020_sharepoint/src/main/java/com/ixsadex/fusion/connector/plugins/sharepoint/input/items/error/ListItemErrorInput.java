/*
 * Records a failure that occurred while handling a list item increment, keeping the error message
 * together with the incremental input it came from.
 */
package com.ixsadex.fusion.connector.plugins.sharepoint.input.items.error;

import com.ixsadex.fusion.connector.plugins.sharepoint.input.SharePointInput;
import com.ixsadex.fusion.connector.plugins.sharepoint.input.items.ListItemIncrementalInput;

import lombok.Builder;
import lombok.Value;
import lombok.experimental.Accessors;

@Value
@Builder
@Accessors(fluent = true)
public class ListItemErrorInput implements SharePointInput {
  String inputId;
  String parentId;
  String webAppId;
  String errorMessage;
  ListItemIncrementalInput incrementalInput;

  public static class ListItemErrorInputBuilder {
    // The input id is always derived from the incremental input it belongs to.
    public ListItemErrorInput build () {
      inputId(String.format("error-%s", incrementalInput.inputId()));
      return new ListItemErrorInput(inputId, parentId, webAppId, errorMessage, incrementalInput);
    }
  }

  /**
   * Copies webAppId from the incremental input and makes its id the parent, so callers only add
   * the error message; build() then derives the input id from the same input.
   */
  public static ListItemErrorInputBuilder builder (final ListItemIncrementalInput input) {
    return new ListItemErrorInputBuilder()
      .incrementalInput(input)
      .webAppId(input.webAppId())
      .parentId(input.inputId());
  }
}
